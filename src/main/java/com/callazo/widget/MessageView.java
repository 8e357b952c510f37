/*
 * Shows posted messages as a stack of offset rounded cards, with only the front card's text drawn.
 * Each change to the queue set is followed by refresh, which rebuilds the sorted msgs snapshot
 * that draw and onClick read. activeMessages rejects repeat posts until a message is cancelled,
 * and the view hides when cancelling empties the queue.
 */
package com.callazo.widget;

import com.callazo.data.Message;
import com.callazo.graphics.CPoint;
import com.callazo.graphics.CRect;
import com.callazo.graphics.GraphicsContext;
import com.callazo.graphics.GraphicsFactory;
import com.callazo.graphics.Path;
import com.callazo.graphics.TextStyle;
import com.callazo.logging.CJLog;
import com.callazo.ui.MessageSink;
import com.callazo.view.ViewController;

import java.util.Arrays;
import java.util.HashSet;

/**
 * This class implements a default message view for the controller.
 */
public class MessageView extends CView implements MessageSink
{
    private static final int OUTLINE_COLOR = -16777216;
    static final int TEXTSIZE              = 30;
    static final int OFFSET                = 4;

    private Message[] msgs;  // sorted snapshot of the queued messages

    @SuppressWarnings({"WeakerAccess"})
    HashSet<Message> queue = new HashSet<Message>();
    /**
     * Messages posted and not yet cancelled. A message clicked away leaves queue but stays here,
     * so posting it again returns false until cancelMessage is called for it.
     */
    HashSet<Message> activeMessages = new HashSet<Message>();

    private float textSize = TEXTSIZE;
    private TextStyle textStyle;
    private float lineWidth;
    private float padding;
    private Path roundRect;
    private CRect inner;

    public MessageView(GraphicsFactory factory) {
        super(factory);
        setVisible(false);
    }

    /**
     * Until this runs, padding and lineWidth are 0 and textSize holds the raw point constant
     * rather than pixels.
     */
    @Override
    public void setParent(ViewController parent) {
        super.setParent(parent);
        setTextSize(TEXTSIZE);
        this.lineWidth = getFactory().pointsToPixels(2.0f);
        padding        = getFactory().pointsToPixels(5.0f);
    }

    @Override
    public float getPreferredWidth() {
        // Example: textSize 30 and padding 5 give 360 + 30 = 390; the height below gives 60 + 30 =
        // 90.
        return textSize*12 + padding*6;
    }

    @Override
    public float getPreferredHeight() {
        return textSize*2 + padding*6;
    }

    @Override
    public void setBounds(CRect bounds) {
        super.setBounds(bounds);

        // The larger right and bottom insets leave room for the back cards, which draw shifts down
        // and right by up to OFFSET paddings.
        inner = getBounds().inset(padding, padding, padding * 5, padding * 5);

        roundRect = getFactory().createPath();
        roundRect.addRoundedRect(inner, padding, padding);
    }

    public void setTextSize(float pointSize) {
        textSize = getFactory().pointsToPixels(pointSize);
        textStyle = new TextStyle(TextStyle.FontFamily.sans_serif, TextStyle.FontStyle.normal, TextStyle.Alignment.center, textSize);
    }
    
    // do not draw the default background
    @Override
    public void drawBackground(GraphicsContext gc) {
    }


    @Override
    public void refresh() {
        // Take a snapshot of the queue for drawing and click handling
        msgs = queue.toArray(new Message[queue.size()]);
        // Arrays.sort throws ClassCastException unless Message implements Comparable; the order
        // decides which message is on the front card and which one a click removes.
        Arrays.sort(msgs); // requires that message implement comparable for easy sorting
        super.refresh();
    }

    @Override
    public void draw(GraphicsContext gc) {
        if (!queue.isEmpty()) {            
            gc.saveState();

            // At most OFFSET cards are drawn. Example with three messages: translate by 3
            // paddings, draw msgs[2], step back one padding, draw msgs[1], step back again, and
            // draw msgs[0] last at one padding, so it lies on top.
            int i = msgs.length;
            if (i > OFFSET)
                i = OFFSET;
            
            gc.setStrokeColor(OUTLINE_COLOR);
            gc.translateBy(padding*i, padding*i);
            
            while (--i != 0) {
                gc.setFillColor(msgs[i].getBackgroundColor());        
                gc.fillPath(roundRect);
                gc.setLineWidth(lineWidth);
                gc.strokePath(roundRect);
                gc.translateBy(-padding, -padding);
            } 
            final Message message = msgs[0];
            gc.setFillColor(message.getBackgroundColor());
            gc.fillPath(roundRect);
            gc.setLineWidth(lineWidth);
            gc.strokePath(roundRect);
            gc.drawText(message.getText(), inner, textStyle, message.getColor());
            gc.restoreState();
        }
    }

    @Override
    public boolean postMessage(Message message)
    {
        boolean posted = true;
        if (activeMessages.contains(message))
            posted = false;
        else
        {
            activeMessages.add(message);
            queue.add(message);
            setVisible(true);
            refresh();
        }
        return posted;
    }

    @Override
    public void cancelMessage(Message... messages)
    {
        for (Message message : messages)
        {
            // Removal from activeMessages happens even for a message no longer queued, such as one
            // clicked away, so it can be posted again.
            activeMessages.remove(message);
            
            if (queue.contains(message)) {
                queue.remove(message);
                CJLog.logMsg("Removed %s", message.text);
                if (queue.isEmpty()) {
                    setVisible(false);
                }
                refresh();
            }
        }
    }
        
    @Override
    public boolean onClick(CPoint position)
    {
        if (!queue.isEmpty()) {
            queue.remove(msgs[0]);            
            refresh();
        }

        return true;
    }

}

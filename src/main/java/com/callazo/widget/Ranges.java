package com.callazo.widget;

import com.callazo.data.EmaxData;
import com.callazo.utility.Conversion;
import com.callazo.utility.Units;

import java.util.ArrayList;
import java.util.List;

/**
 * Ranges represents a set of bands of increasing severity, each with a color.
 * Ranges define colors which you can apply when implementing Buttons to indicate the severity of data values.
 */
public class Ranges
{
    private Range[] ranges;
    private Conversion baseUnit;
    private float scaleStart;
    private Conversion currentUnit;
    /**
     * This is the tick count aimed for. The actual count depends on the rounded step.
     */
    private int ticks = 5;

    /**
     * Each range has a value and a color; the values are upper bounds. Specify in order of smallest to largest.
     */
    public Ranges(Units.Unit baseUnit, float scaleStart, Range... ranges)
    {        
        this.scaleStart = scaleStart;
        this.ranges = ranges;
        this.baseUnit = baseUnit;
        this.currentUnit = baseUnit;
    }

    public float getScaleStart()
    {
    	return convertBase(scaleStart);
     }
    /**
     * Stored bounds are kept in baseUnit. Getters pass them through this chain, and colorForValue
     * applies the mirrored chain to its input. The units are compared by identity.
     */
    private float convertBase(float v)
    {
    	if (currentUnit != baseUnit)
    		v = currentUnit.convertTo(baseUnit.convertFrom(v));
    	return v;
    }

    public float getScaleEnd()
    {
    	// This requires a non-empty ranges array, ordered smallest to largest.
    	return convertBase(ranges[ranges.length-1].value);
    }
    /**
     * Maps a value to the color of the range containing it.
     *
     * @param value     The value you wish to map to a color
     * @param dataValid When false, 0 is returned
     * @return the color of the first range whose bound exceeds the value, the last range's color
     * if none does, or 0 for invalid data
     */
    public int colorForValue(float value, boolean dataValid)
    {
    	if (currentUnit != baseUnit)
    		value = baseUnit.convertTo(currentUnit.convertFrom(value));
        // A null range set, or a value of exactly 32768.0 after conversion, returns 0 like invalid
        // data.
        if (dataValid && ranges != null && value != EmaxData.INVALID_DATA)
        {
            // A value equal to a bound falls into the next band. Values above every bound take the
            // last color.
            for (int i = 0; i != ranges.length; i++)
                if (value < ranges[i].value)
                    return getColor(i);
            return getColor(ranges.length - 1);
        }
        return 0;
    }

    /**
     * @return the number of defined ranges
     */
    public int size()
    {
        return ranges.length;
    }

    public int getColor(int i)
    {
        return ranges[i].color;
    }

    public float getValue(int i)
    {
        return convertBase(ranges[i].value);
    }

    public Range[] getRanges()
    {
        return ranges;
    }

    public Conversion getBaseUnit()
    {
		return baseUnit;
	}

	public int getTicks()
	{
		return ticks;
	}

	public void setTicks(int ticks)
	{
		this.ticks = ticks;
	}

	public Conversion getUnit() {
		return currentUnit;
	}

	public void setCurrentUnit(Conversion currentUnit) {
		this.currentUnit = currentUnit;
	}

	/**
	 * The step is rounded to 1, 2, 5 or 10 times a power of ten. Example: a span of 0 to 130 with
	 * 5 ticks gives 26, then 10 * 3, which rounds up to 50.
	 */
	float calculateStepSize()
	{
		float tempStep = (getScaleEnd() - getScaleStart()) / ticks;
		float magPow   = (float) Math.pow(10, (float) Math.floor(Math.log10(tempStep)));
		float magMsd   = (int)(tempStep / magPow + 0.5); // first MSD
		if (magMsd > 5.0)
			magMsd = 10.0f;
		else
			if (magMsd > 2.0)
				magMsd = 5.0f;
			else
				if(magMsd > 1.0)
					magMsd = 2.0f;

		return magMsd * magPow;
	}

    /**
     * Ticks start at the largest step multiple not above the start and run up to the end
     * inclusive. Example: scale 12 to 130 with step 50 gives 50 and 100.
     */
    public List<Float> getTickValues() {
        float step = calculateStepSize();
        float lb = (float)(step * Math.floor(getScaleStart()/step));
        ArrayList<Float> list = new ArrayList<Float>();

        do {
            if (lb >= getScaleStart()) list.add(lb);
            lb += step;
        } while (lb <= getScaleEnd());

        return list;
    }

	
}

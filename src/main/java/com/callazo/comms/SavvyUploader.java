/*
 * Builds the Savvy upload flow as one progress Observable: a credentials dialog prefilled from the
 * data store, an aircraft choice, then the connector's upload. Credentials entered with OK are
 * saved and handed to the shared connector, and a cancel at either dialog yields a single
 * Cancelled progress instead of an error. With one aircraft it is used without asking; with
 * several, a picker opens on the last saved index.
 */
package com.callazo.comms;

import com.callazo.data.LogFileEntry;
import com.callazo.data.Progress;
import com.callazo.logging.CJLog;
import com.callazo.ui.BlueMAXAppDelegate;
import com.callazo.ui.DataStore;
import com.callazo.ui.DialogData;
import com.callazo.ui.DialogItem;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.ArrayList;

public class SavvyUploader
{
    private ArrayList<LogFileEntry> files;
    private BlueMAXAppDelegate delegate;

    /**
     * Data-store keys for the saved credentials and the last chosen aircraft index.
     */
    private static final String SAVVY_PASSWORD = "savvy_password";
    private static final String SAVVY_EMAIL = "savvy_email";
    private static final String SAVVY_AC = "savvy_ac";


    public SavvyUploader(ArrayList<LogFileEntry> files, BlueMAXAppDelegate delegate)
    {
        this.files = files;
        this.delegate = delegate;
    }

    public Observable<Progress> upload()
    {
        SavvyConnector connector = SavvyConnector.getConnector(delegate);
        DataStore dataStore = delegate.getDefaultDataStore();

        DialogData pickAircraft = new DialogData(DialogData.Type.MULTICHOICE,
                "Choose aircraft",
                DialogData.OK, DialogData.CANCEL);

        DialogData dialog = new DialogData(DialogData.Type.MULTICHOICE,
                getQuantity("Upload %n file%s to Savvy", files.size()),
                DialogData.OK, DialogData.CANCEL);

        DialogItem userName = new DialogItem(DialogItem.Style.EMAIL,"Savvy Email");
        DialogItem password = new DialogItem(DialogItem.Style.PASSWORD,"Password");

        userName.setValue(dataStore.getString(SAVVY_EMAIL));
        password.setValue(dataStore.getString(SAVVY_PASSWORD));

        dialog.setItems(userName, password);

        // Only OK saves the credentials and passes them to the connector; the chosen button is
        // passed on either way.
        Single<DialogItem>dial =dialog.show().map(ok -> {
            CJLog.logMsg("dialog returned %s", ok.getText());
            if(ok == DialogData.OK)
            {
                dataStore.putString(SAVVY_PASSWORD, password.getValue());
                dataStore.putString(SAVVY_EMAIL, userName.getValue());
                connector.setUserName(userName.getValue());
                connector.setPassword(password.getValue());
            }
            return ok;
        });

        DialogItem ac = new DialogItem(DialogItem.Style.SPINNER,"Pick Aircraft");
        pickAircraft.addItem(ac);

        return dial.flatMapObservable((ok) -> {

            if(ok != DialogData.OK)
            {
                return Observable.just(new Progress("Cancelled", 0,false));
            }

            // The list arrives on the IO scheduler; observeOn moves to the main scheduler before a
            // picker is shown.
            return connector.getAircraftList().observeOn(delegate.getMainScheduler()).flatMap((list) -> {

                Single<DialogItem> single;

                if(list.size() == 1) {
                    connector.setDataUrl(list.get(0).getKey());
                    single = Single.just(DialogData.OK);
                }
                else
                {
                    ac.setChoices(list);
                    int sel = dataStore.getInt(SAVVY_AC);
                    // The saved index is applied only if it falls inside this list.
                    if(sel >= 0 && sel < list.size())
                        ac.setSelected(sel);

                    // The index and dataUrl are set whichever button closes the picker; the upload
                    // still goes ahead only on OK. With no aircraft to choose, it ends as cancelled.
                    single = pickAircraft.show().map((aok) -> {
                        int idx = ac.getSelected();
                        dataStore.putInt(SAVVY_AC, idx);
                        if (idx < 0 || idx >= list.size())
                            return DialogData.CANCEL;
                        connector.setDataUrl(list.get(idx).getKey());
                        return aok;
                    });
                }

                return single;

            }).flatMapObservable(item-> {
                if(item != DialogData.OK) {
                    return Observable.just(new Progress("Cancelled", 0, false));
                }

                return connector.upload(files);

            });

        });
    }

    /**
     * Example: ('Upload %n file%s to Savvy', 3) gives 'Upload 3 files to Savvy'; with 1 it gives
     * 'Upload 1 file to Savvy'.
     */
    public static String getQuantity(String s, int num)
    {
        // %n is  quantity
        // %s is  add "s" if quantity is plural

        s = s.replace("%n",Integer.toString(num));
        if(num == 1)	// singular
            s = s.replace("%s", "");
        else
            s = s.replace("%s", "s");

        // Runs last, so an escaped %% becomes a single %.
        return s.replaceAll("%%", "%");
    }
}

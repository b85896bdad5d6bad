/*
 * Tracks the dialogs shown for each context so they can be looked up or dismissed together. Lists
 * are keyed by context.toString(), and a null context shares the "" key. The helper is a lazily
 * created singleton using double-checked locking. addDialog shows a dialog and records it.
 * getDialog finds a dialog by exact class. dismissDialog(context) takes the context's list out of
 * the map before dismissing; dismissDialog(context, class) leaves the others in it. removeDialog
 * removes one dialog from every list.
 */
package com.fenberio.installer.utils;

import android.app.Dialog;
import android.content.Context;

import com.fenberio.installer.dialog.BaseAlertDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DlgManagerHelper {

    private static volatile DlgManagerHelper mIns;
    /**
     * Keys are context.toString() strings, so the map holds no Context references.
     */
    private Map<String, List<Dialog>> hashMap = MapCompat.getMap();

    private DlgManagerHelper(){
    }

    public static DlgManagerHelper getIns(){
        if (mIns == null){
            synchronized (DlgManagerHelper.class){
                if (mIns == null){
                    mIns = new DlgManagerHelper();
                }
            }
        }
        return mIns;
    }

    /**
     * isAdd creates and stores an empty list when none exists. isRemove detaches the list from the
     * map, so later lookups for that context find nothing.
     */
    private List<Dialog> getDialogList(Context context, boolean isAdd, boolean isRemove){
        String key = context != null ? context.toString() : "";
        List<Dialog> dialogList = isRemove ? hashMap.remove(key) : hashMap.get(key);
        if (dialogList == null && isAdd){
            dialogList = new ArrayList<>();
            hashMap.put(key, dialogList);
        }
        return dialogList;
    }

    public void addDialog(Context context, BaseAlertDialog baseDialog){
        // Nothing is shown or recorded when AppUtils.isActivityFinish reports the context as
        // finishing.
        if (AppUtils.isActivityFinish(context)){
            return;
        }
        List<Dialog> dialogList = getDialogList(context, true, false);
        if (!dialogList.contains(baseDialog)){
            // The list stores the value showDialog returns. An already recorded dialog is shown
            // again without being added a second time.
            dialogList.add(baseDialog.showDialog());
        }else {
            baseDialog.showDialog();
        }
    }

    public <Dlg extends BaseAlertDialog> Dlg getDialog(Context context, Class cls){
        List<Dialog> dialogList = getDialogList(context, false, false);
        if (dialogList == null){
            return null;
        }
        for (Dialog dialog : dialogList){
            if (dialog == null){
                continue;
            }
            // Exact class match only, so a subclass of the requested class is not returned.
            if (dialog.getClass().equals(cls)){
                return (Dlg) dialog;
            }
        }
        return null;
    }

    public void dismissDialog(Context context){
        List<Dialog> dialogList = getDialogList(context, false, true);
        LoggerUtils.i(dialogList);
        if (dialogList != null){
            for (Dialog dialog : dialogList){
                try {
                    // A failure dismissing one dialog is ignored so the rest are still dismissed.
                    dialog.dismiss();
                }catch (Exception e){
                }
            }
            dialogList.clear();
        }

    }

    public void removeDialog(BaseAlertDialog baseAlertDialog){
        // the map values are per-context lists, so the dialog is removed from each of them
        for (List<Dialog> dialogList : hashMap.values()){
            if (dialogList != null){
                dialogList.remove(baseAlertDialog);
            }
        }
    }

    public void dismissDialog(Context context, Class cls){
        // The list stays in the map, so dialogs of other classes can still be found and dismissed.
        // Each match leaves the list before its dismiss, whose removeDialog then finds nothing to
        // change under the iterator.
        List<Dialog> dialogList = getDialogList(context, false, false);
        if (dialogList != null){
            Iterator<Dialog> dialogIterator =dialogList.iterator();
            while (dialogIterator.hasNext()){
                Dialog dialog = dialogIterator.next();
                try {
                    if (dialog.getClass().equals(cls)){
                        dialogIterator.remove();
                        dialog.dismiss();
                    }
                }catch (Exception e){
                }
            }
        }
    }

    public void showDialog(BaseAlertDialog baseAlertDialog){
        // The dialog's own context chooses the list it is recorded under.
        addDialog(baseAlertDialog.getInContext(), baseAlertDialog);
    }



}

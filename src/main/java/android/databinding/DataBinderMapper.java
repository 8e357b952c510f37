/*
 * Links the app's layout resources to their data-binding classes. getLayoutId turns a root-view
 * tag string, such as "layout/fragment_serial_0", into a layout resource id. getDataBinder turns a
 * layout id plus its inflated view into the matching binding object. convertBrIdToString maps a
 * small integer id to a key name through a fixed table. Unknown input gives 0 or null rather than
 * an exception.
 */
package android.databinding;

import android.view.View;

import com.callazo.bluemax.app.R;
import com.callazo.bluemax.app.databinding.ActivityBlueMaxBinding;
import com.callazo.bluemax.app.databinding.ActivityMainBinding;
import com.callazo.bluemax.app.databinding.BluetoothListEntryBinding;
import com.callazo.bluemax.app.databinding.BtListHeaderRowBinding;
import com.callazo.bluemax.app.databinding.FragmentBluetoothListBinding;
import com.callazo.bluemax.app.databinding.FragmentLogfilesBinding;
import com.callazo.bluemax.app.databinding.FragmentSerialBinding;
import com.callazo.bluemax.app.databinding.ListHeaderRowBinding;
import com.callazo.bluemax.app.databinding.LogfileListEntryBinding;

class DataBinderMapper {
  final static int TARGET_MIN_SDK = 18;
  public DataBinderMapper() {
  }
  /**
   * Each known layout id goes to the static bind method of its own binding class, which receives
   * both the view and the optional component. Any other id falls through the switch and yields
   * null, so callers must check the result.
   */
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    switch(layoutId) {
      case R.layout.activity_blue_max:
        return ActivityBlueMaxBinding.bind(view, bindingComponent);
      case R.layout.activity_main:
        return ActivityMainBinding.bind(view, bindingComponent);
      case R.layout.bluetooth_list_entry:
        return BluetoothListEntryBinding.bind(view, bindingComponent);
      case R.layout.bt_list_header_row:
        return BtListHeaderRowBinding.bind(view, bindingComponent);
      case R.layout.fragment_bluetooth_list:
        return FragmentBluetoothListBinding.bind(view, bindingComponent);
      case R.layout.fragment_logfiles:
        return FragmentLogfilesBinding.bind(view, bindingComponent);
      case R.layout.fragment_serial:
        return FragmentSerialBinding.bind(view, bindingComponent);
      case R.layout.list_header_row:
        return ListHeaderRowBinding.bind(view, bindingComponent);
      case R.layout.logfile_list_entry:
        return LogfileListEntryBinding.bind(view, bindingComponent);
    }
    return null;
  }
  /**
   * Returns null for every layout id, so no layout here is bound through this multi-view form.
   */
  ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    return null;
  }
  /**
   * A null tag and an unrecognised tag both give 0, so 0 is the "no layout" result callers should
   * test for.
   */
  int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // The switch on the hash picks at most one candidate tag, and equals then confirms the exact
    // text. A different string that happens to share a case value breaks out of its case and
    // returns 0.
    final int code = tag.hashCode();
    switch(code) {
      case -1170403825: {
        if(tag.equals("layout/fragment_serial_0")) {
          return R.layout.fragment_serial;
        }
        break;
      }
      case -1945882902: {
        if(tag.equals("layout/fragment_bluetooth_list_0")) {
          return R.layout.fragment_bluetooth_list;
        }
        break;
      }
      case 1692613094: {
        if(tag.equals("layout/logfile_list_entry_0")) {
          return R.layout.logfile_list_entry;
        }
        break;
      }
      case 874965902: {
        if(tag.equals("layout/fragment_logfiles_0")) {
          return R.layout.fragment_logfiles;
        }
        break;
      }
      case -284880587: {
        if(tag.equals("layout/list_header_row_0")) {
          return R.layout.list_header_row;
        }
        break;
      }
      case 423753077: {
        if(tag.equals("layout/activity_main_0")) {
          return R.layout.activity_main;
        }
        break;
      }
      case -589839496: {
        if(tag.equals("layout/bluetooth_list_entry_0")) {
          return R.layout.bluetooth_list_entry;
        }
        break;
      }
      case -109535045: {
        if(tag.equals("layout/activity_blue_max_0")) {
          return R.layout.activity_blue_max;
        }
        break;
      }
      case -288939022: {
        if(tag.equals("layout/bt_list_header_row_0")) {
          return R.layout.bt_list_header_row;
        }
        break;
      }
    }
    return 0;
  }
  /**
   * The bounds check keeps the array access from throwing. The table has a single entry, so id 0
   * gives "_all", while id 1 or id -1 gives null.
   */
  String convertBrIdToString(int id) {
    if (id < 0 || id >= InnerBrLookup.sKeys.length) {
        return null;
    }
    return InnerBrLookup.sKeys[id];
  }
  /**
   * The key table lives in a nested class, so the array is created only when convertBrIdToString
   * first reads it.
   */
  private static class InnerBrLookup {
    static String[] sKeys = new String[]{
      "_all"};
  }
}

/*
 * Lists log files in checkable sections, each with a header whose checkbox checks or clears the
 * whole section, and uploads or deletes the checked files. scanFiles loads fresh section lists
 * through the delegate, carries over the check marks of files still present and swaps them into
 * logfileList, which LogFileAdapter flattens into header and file rows. Each upload button gathers
 * the checked files, shows the progress group through progressStart and routes the upload stream's
 * progress, error and completion to onProgress, onError and uploadDone on the delegate's main
 * scheduler. Nothing is scanned until onServiceBound has supplied the delegate.
 */
package com.callazo.bluemax.app.view;

import android.annotation.SuppressLint;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callazo.backend.AndroidBmService;
import com.callazo.bluemax.app.R;
import com.callazo.bluemax.app.databinding.FragmentLogfilesBinding;
import com.callazo.bluemax.app.databinding.ListHeaderRowBinding;
import com.callazo.bluemax.app.databinding.LogfileListEntryBinding;
import com.callazo.comms.DropboxUploader;
import com.callazo.comms.SavvyUploader;
import com.callazo.comms.Uploader;
import com.callazo.data.LogFileEntry;
import com.callazo.data.Progress;
import com.callazo.logging.CJLog;
import com.callazo.ui.BlueMAXAppDelegate;

import java.util.ArrayList;
import java.util.HashMap;

public class LogfileFragment extends BmFragment {
    private LogFileAdapter adapter;
    private BlueMAXAppDelegate delegate;
    /**
     * Sections of log files, indexed like headers; scanFiles replaces the whole list, and the
     * adapter reads the field on every call so it sees the newest lists.
     */
    private ArrayList<ArrayList<LogFileEntry>> logfileList = new ArrayList<>();
    private FragmentLogfilesBinding binding;
    /**
     * Holds the target name with ": " appended while an upload runs and null otherwise; onProgress
     * prefixes status text with it and uploadDone toasts completion only when it is set.
     */
    private String where;       // used for progress display

    /**
     * Section titles by section index; reCheck loops over exactly these two sections.
     */
    private static String[] headers = new String[] {"Engine logfiles", "Serial capture files"};


    /**
     * These three lists serve only until onCreate, which replaces them with two empty sections
     * matching headers.
     */
    public LogfileFragment() {
        logfileList.add(new ArrayList<>());
        logfileList.add(new ArrayList<>());
        logfileList.add(new ArrayList<>());
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Rescans each time the page becomes visible, so files written meanwhile appear.
        if (isVisibleToUser) {
            scanFiles();
        }
    }

    @Override
    public void onServiceBound(AndroidBmService service) {
        super.onServiceBound(service);
        delegate = service.getDelegate();
        // The first scan happens here, since scanFiles does nothing without a delegate.
        scanFiles();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logfileList = new ArrayList<>();
        logfileList.add(new ArrayList<>());
        logfileList.add(new ArrayList<>());
        // The adapter is made once per fragment, and onCreateView attaches this same instance to
        // each new view.
        adapter = new LogFileAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_logfiles, container, false);
        binding.list.setLayoutManager(new LinearLayoutManager(getActivity()));
        binding.list.setAdapter(adapter);
        binding.swipeRefreshLayout.setOnRefreshListener(this::scanFiles);
        binding.delete.setOnClickListener(v -> {
            ArrayList<LogFileEntry> entries = adapter.getCheckedFiles();
            if (entries.size() == 0) return;
            // After the delete dialog emits, the list is rescanned from storage.
            delegate.getMarshaller().deleteDialog(entries).subscribe(this::scanFiles);
        });

        // Dropbox takes every checked file from both sections.
        binding.dropbox.setOnClickListener(v -> {
            ArrayList<LogFileEntry> entries = adapter.getCheckedFiles();
            // With nothing checked, nothing starts.
            if (entries.isEmpty()) return;
            progressStart("Dropbox");
            DropboxUploader.getUploader(delegate).upload(entries)
                    .observeOn(delegate.getMainScheduler())
                    .subscribe(this::onProgress, this::onError, this::uploadDone);
        });

        binding.savvy.setOnClickListener(v -> {
            // Only checked engine logfiles go to Savvy; checked serial captures are left out, and
            // with none checked the button does nothing.
            ArrayList<LogFileEntry> entries = adapter.getCheckedFiles(LogFileEntry.Type.ENGINE);
            if (!entries.isEmpty()) {
                progressStart("Savvy");
                new SavvyUploader(entries, delegate).upload()
                        .observeOn(delegate.getMainScheduler())
                        .subscribe(this::onProgress, this::onError, this::uploadDone);
            }
        });

        binding.upload.setOnClickListener(v -> {
            ArrayList<LogFileEntry> entries = adapter.getCheckedFiles();
            if (entries.size() == 0) return;
            // The progress display and the upload start only after askConfirm emits; a cancel
            // ends with neither.
            Uploader manager = delegate.getUploader();
            //noinspection ResultOfMethodCallIgnored
            delegate.getMarshaller().askConfirm(SavvyUploader.getQuantity("Upload %n file%s to Control-J?", entries.size()))
                    .doOnSuccess(b -> progressStart("Control-J"))
                    .flatMapObservable((b) -> manager.upload("", entries))
                    .observeOn(delegate.getMainScheduler())
                    .subscribe(this::onProgress, this::onError, this::uploadDone);
        });

        return binding.getRoot();
    }

    /**
     * Errors also close the progress display through uploadDone, which with where cleared toasts
     * no completion.
     */
    private void onError(Throwable e) {
        CJLog.logException(e);
        where = null;
        uploadDone();
        delegate.toast("Upload error: %s", e.getMessage());
    }

    @SuppressLint("SetTextI18n")
    private void progressStart(String where) {
        // The parameter shadows the field: progressStart("Dropbox") stores "Dropbox: " for
        // onProgress but shows the status "Uploading to Dropbox".
        this.where = where + ": ";
        // The bar restarts from 0 for each upload.
        binding.progress.setProgress(0);
        binding.progressGroup.setVisibility(View.VISIBLE);
        binding.status.setText("Uploading to " + where);
    }

    private void uploadDone() {
        binding.progressGroup.setVisibility(View.INVISIBLE);
        // Rows of files that now have an upload id are shown greyed.
        adapter.notifyDataSetChanged();
        // Only a run that ended without an error still has where set at this point.
        if (where != null)
            delegate.toast("Upload completed");
        where = null;
    }

    private void onProgress(Progress p) {
        // Status text changes only while an upload is active, as in "Savvy: " followed by the
        // progress status; the bar is set either way.
        if (where != null) binding.status.setText(where + p.getStatus());
        binding.progress.setProgress(p.getProgress());
    }

    private void scanFiles() {
        // Without a delegate nothing is loaded.
        if (delegate != null) {
            LogFileEntry.scanLogfiles(delegate).subscribe((lists) -> {
                // index the new entries by path
                HashMap<String, LogFileEntry> map = new HashMap<>();
                for (ArrayList<LogFileEntry> lf : lists) {
                    for (LogFileEntry logFileEntry : lf) {
                        map.put(logFileEntry.getPath(), logFileEntry);
                    }
                }
                // preserve old checkbox states
                for (LogFileEntry e : adapter.getCheckedFiles()) {
                    // adapter.getCheckedFiles still reads the old logfileList here, so this has to
                    // run before the swap below; checks carry over by path, and files no longer
                    // found drop out.
                    if (e.isChecked() && map.containsKey(e.getPath())) {
                        map.get(e.getPath()).setChecked(true);
                    }
                }
                // Swapping the whole list and then notifying makes the adapter redraw from the new
                // sections.
                logfileList = lists;
                adapter.notifyDataSetChanged();
                binding.swipeRefreshLayout.setRefreshing(false);
            }, CJLog::logException);
        }
    }

    class LogFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Last header holder bound for each section, so reCheck can update header checkboxes
         * without a rebind.
         */
        SparseArray<HeaderViewHolder> headerList = new SparseArray<>();

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            switch (viewType) {
                case RowIndex.VIEW_TYPE_DEVICE:
                    LogfileListEntryBinding databinding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()),
                            R.layout.logfile_list_entry, parent, false);
                    holder = new LogfileViewHolder(databinding);
                    break;
                case RowIndex.VIEW_TYPE_HEADER:
                default:
                    ListHeaderRowBinding headerBinding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()),
                            R.layout.list_header_row,
                            parent, false);
                    holder = new HeaderViewHolder(headerBinding);
                    break;
            }
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            RowIndex index = getRowIndex(position);
            return index.type;
        }

        // callback from view holder
        void checkAll(int index, boolean checked) {
            // Sets every file in the section; the redraw is posted to run after the current
            // checkbox click has been handled.
            for (LogFileEntry lfe : logfileList.get(index)) {
                lfe.setChecked(checked);
            }
            binding.getRoot().post(this::notifyDataSetChanged);
        }

        boolean isAllChecked(int index) {
            // An empty section counts as all checked, so its header checkbox shows checked.
            for (LogFileEntry lfe : logfileList.get(index)) {
                if (!lfe.isChecked()) return false;
            }
            return true;
        }

        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            RowIndex index = getRowIndex(position);
            if (holder instanceof HeaderViewHolder) {
                ((HeaderViewHolder) holder).setIndex(index.section);
                headerList.put(index.section, (HeaderViewHolder) holder);
            }
            else if (holder instanceof LogfileViewHolder) {
                ((LogfileViewHolder) holder).setLogfile(logfileList.get(index.section).get(index.row));
            }
        }

        /**
         * Same mapping as the device list: each section takes one header row plus its entries, and
         * row -1 marks the header. With two sections of sizes 2 and 1, position 3 is header 1 and
         * position 4 is file 1/0.
         */
        public RowIndex getRowIndex(int position) {
            RowIndex index = new RowIndex();

            for (int i=0;i != logfileList.size();i++) {
                if (position <= logfileList.get(i).size()) {
                    index.section = i;
                    index.row = position - 1;
                    break;
                }
                position -= logfileList.get(i).size() + 1;
            }
            // offset because the first item is always the header
            if (index.row == -1) index.type = RowIndex.VIEW_TYPE_HEADER;
            else index.type = RowIndex.VIEW_TYPE_DEVICE;
            return index;
        }

        public int getItemCount() {
            // Header rows for every section plus every file; two sections with 2 and 1 files give
            // 5.
            int i = logfileList.size();
            for (ArrayList<LogFileEntry> list : logfileList) {
                i += list.size();
            }
            return i;
        }

        // gather all checked files, optionally filtering for file type
        public ArrayList<LogFileEntry> getCheckedFiles(LogFileEntry.Type type) {
            ArrayList<LogFileEntry> list = new ArrayList<>();
            for (ArrayList<LogFileEntry> lf : logfileList) {
                for (LogFileEntry logFileEntry : lf) {
                    // A null type accepts every checked file; otherwise the entry's type must
                    // equal it.
                    if (logFileEntry.isChecked()
                            && (type == null || type.equals(logFileEntry.getType())))
                            list.add(logFileEntry);
                }
            }
            return list;
        }

        public ArrayList<LogFileEntry> getCheckedFiles() {
            return getCheckedFiles(null);
        }

        /**
         * Check all section headers to see if their checkboxes need to be set.
         */
        void reCheck() {
            // Headers not yet bound are skipped; they get their state from isAllChecked when
            // setIndex binds them.
            for (int i=0;i!=headers.length;i++) {
                HeaderViewHolder holder = headerList.get(i);
                if (holder != null) holder.binding.checkbox.setChecked(isAllChecked(i));
            }
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            private ListHeaderRowBinding binding;
            int index;

            public void setIndex(int index) {
                this.index = index;
                binding.sectionHeader.setText(headers[index]);
                binding.checkbox.setChecked(isAllChecked(index));
            }

            public HeaderViewHolder(ListHeaderRowBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
                // The listener reads index at click time, so a recycled holder acts on the section
                // it was last bound to.
                binding.checkbox.setOnClickListener((button) -> checkAll(index, binding.checkbox.isChecked()));
            }
        }

        public class LogfileViewHolder extends RecyclerView.ViewHolder {
            public LogFileEntry logfile;
            public LogfileListEntryBinding binding;

            public void setLogfile(LogFileEntry logfile) {
                this.logfile = logfile;
                // Uploaded files are drawn in opaque dark grey, all others in opaque black.
                binding.filename.setTextColor(logfile.isUploaded() ? 0xFF404040 : 0xFF000000);
                binding.filename.setText(logfile.getName());
                binding.filesize.setText(logfile.getSizeString());
                binding.checkbox.setChecked(logfile.isChecked());
                // The listener is replaced on every bind so it updates the entry now shown;
                // reCheck then brings the header checkboxes in line with the change.
                binding.checkbox.setOnClickListener((button) -> {
                    logfile.setChecked(binding.checkbox.isChecked());
                    LogFileAdapter.this.reCheck();
                });
            }

            public LogfileViewHolder(LogfileListEntryBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
            }
        }
    }
}

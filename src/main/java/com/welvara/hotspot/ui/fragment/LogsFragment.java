/*
 * Lists stored app log entries, coloured by type, and opens a preview dialog when one is tapped.
 * onCreateView inflates the layout and shows a button that dumps the logs to a file only when
 * external storage write permission is already granted. onStart builds a fresh LogsAdapter each
 * time the fragment becomes visible, so the list reloads from LogDao whenever the user returns to
 * it. The adapter loads its entries once in its constructor and serves rows from that snapshot.
 */
package com.welvara.hotspot.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.welvara.hotspot.R;
import com.welvara.hotspot.data.model.AppLog;
import com.welvara.hotspot.data.repo.LogDao;
import com.welvara.hotspot.ui.view.FontTextView;
import com.welvara.hotspot.ui.view.LogDialogs;
import com.welvara.hotspot.utils.Utils;

import java.util.List;

public class LogsFragment extends BaseFragment {

    ListView     list;
    LogsAdapter  adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_logs, container, false);

        list = view.findViewById(R.id.logs_lv);

        // The permission is only checked here, not requested, so without it the button is left as
        // the layout defines it.
        int granted = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (granted == PackageManager.PERMISSION_GRANTED) {
            View button = view.findViewById(R.id.dump_button);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.dumpLogsToFile(getActivity());
                }
            });
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Recreated on every start; the item click listener reads this field, so it always uses
        // the adapter currently attached to the list.
        adapter = new LogsAdapter(getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppLog log = adapter.getItem(position);
                // isAdded keeps a dialog from being shown after the fragment has left its
                // activity.
                if (log != null && isAdded()) {
                    LogDialogs.showPreview(getActivity(), log);
                }
            }
        });
    }

    class LogsAdapter extends BaseAdapter {

        Context      context;
        List<AppLog> items;

        public LogsAdapter(Context context) {
            this.context = context;
            // Entries are read once here, with 300L passed to LogDao.getAll; later changes to the
            // stored logs appear only when a new adapter is built.
            items = LogDao.getAll(context, 300L);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public AppLog getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the log entries' own ids, not their positions.
            return getItem(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppLog log = items.get(position);
            // Rows use the view holder pattern: a newly inflated row stores its three text views
            // in its tag, and a recycled row reads them back instead of looking them up again.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.log_list_item, null);
                holder = new ViewHolder();
                holder.message = convertView.findViewById(R.id.message);
                holder.time = convertView.findViewById(R.id.time);
                holder.type = convertView.findViewById(R.id.type);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.message.setText(log.getMessage());
            holder.time.setText(log.getTimestamp());
            holder.type.setText(log.getType().toString());
            // The background colour follows the log type, and any type without its own case gets
            // light gray; every row sets a colour, so a recycled view never keeps the colour of
            // the row it showed before.
            switch (log.getType()) {
                case BROADCAST:
                    convertView.setBackgroundColor(getResources().getColor(R.color.log_broadcast));
                    break;
                case USER_INTERACTION:
                    convertView.setBackgroundColor(getResources().getColor(R.color.log_user_action));
                    break;
                case APP_ACTION:
                    convertView.setBackgroundColor(getResources().getColor(R.color.log_app_action));
                    break;
                case TIMER:
                    convertView.setBackgroundColor(getResources().getColor(R.color.log_timer));
                    break;
                case ERROR_REPORT:
                    convertView.setBackgroundColor(getResources().getColor(R.color.log_error_report));
                    break;
                default:
                    convertView.setBackgroundColor(getResources().getColor(R.color.lt_gray));
                    break;
            }
            return convertView;
        }

        class ViewHolder {
            FontTextView message;
            FontTextView time;
            FontTextView type;
        }
    }
}

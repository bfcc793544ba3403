/*
 * Shows a searchable FAQ as an expandable list in which each question expands to a single answer.
 * onCreateView builds the question-and-answer items from string resources, hands them to
 * HelpAdapter, and wires two listeners. Expanding a group collapses the one expanded before it,
 * and typing in the search field makes the adapter rebuild its visible list from the questions
 * containing the text. lastExpandedPosition is shared by both listeners so that only one answer
 * stays open. On devices at API 23 and above, one answer carries a clickable phrase that opens the
 * battery optimization settings.
 */
package com.welvara.hotspot.ui.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.welvara.hotspot.R;
import com.welvara.hotspot.ui.activity.MainActivity;
import com.welvara.hotspot.utils.ClickSpan;

import java.util.ArrayList;
import java.util.List;

public class HelpFragment extends BaseFragment {

    private HelpAdapter adapter;
    /**
     * Position of the currently expanded group in the adapter's visible list, or -1 when none has
     * been expanded yet.
     */
    private int         lastExpandedPosition = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_help, null);
        setHasOptionsMenu(true);

        List<HelpListItem> contentList = new ArrayList<>();

        contentList.add(new HelpListItem(getString(R.string.faq_question_1), getString(R.string.faq_answer_1)));
        contentList.add(new HelpListItem(getString(R.string.faq_question_2), getString(R.string.faq_answer_2)));
        contentList.add(new HelpListItem(getString(R.string.faq_question_3), getString(R.string.faq_answer_3)));
        contentList.add(new HelpListItem(getString(R.string.faq_question_4), getString(R.string.faq_answer_4)));
        contentList.add(new HelpListItem(getString(R.string.faq_question_5), getString(R.string.faq_answer_5)));
        contentList.add(new HelpListItem(getString(R.string.faq_question_6), getString(R.string.faq_answer_6)));

        // The battery optimization check and the settings actions need API 23, so older devices
        // get the same text without a clickable phrase.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The format resource embeds the settings phrase, and the same phrase is passed again
            // as the text to make clickable within the answer.
            contentList.add(new HelpListItem(getString(R.string.faq_question_7), getString(R.string.faq_answer_7_format, getString(R.string.faq_answer_7_settings)), getString(R.string.faq_answer_7_settings), new ClickSpan.OnClickListener() {
                @Override
                @TargetApi(23)
                public void onClick() {
                    Intent intent = new Intent();
                    String packageName = getContext().getPackageName();
                    PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                    // If the app is already exempt, the general exemption list is opened;
                    // otherwise the system is asked to exempt this package, which needs a package:
                    // URI naming it.
                    if (pm.isIgnoringBatteryOptimizations(packageName)) {
                        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    } else {
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + packageName));
                    }
                    getContext().startActivity(intent);
                }
            }));
        } else {
            contentList.add(new HelpListItem(getString(R.string.faq_question_7), getString(R.string.faq_answer_7_format, getString(R.string.faq_answer_7_settings))));
        }
        contentList.add(new HelpListItem(getString(R.string.faq_question_8), getString(R.string.faq_answer_8)));
        contentList.add(new HelpListItem(getString(R.string.faq_question_10), getString(R.string.faq_answer_10)));
        contentList.add(new HelpListItem(getString(R.string.faq_question_11), getString(R.string.faq_answer_11)));
        adapter = new HelpAdapter(contentList);
        final ExpandableListView listView = result.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Collapsing the earlier group keeps at most one answer open; expanding the same
                // group again skips the collapse.
                if (lastExpandedPosition != -1
                        && groupPosition != lastExpandedPosition) {
                    listView.collapseGroup(lastExpandedPosition);
                }
                lastExpandedPosition = groupPosition;
                // Scrolls the expanded question into view and dismisses the search keyboard.
                listView.setSelection(groupPosition);
                MainActivity.hideKeyboard(getActivity());
            }
        });

        EditText search = result.findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The filtered list may put a different question at the stored position, so the
                // group at that position is collapsed after every filter.
                adapter.filter(s.toString());
                if (lastExpandedPosition != -1) {
                    listView.collapseGroup(lastExpandedPosition);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return result;
    }

    @Override
    public void onDetach() {
        // Hides the keyboard while the activity is still attached, before the base class detaches
        // the fragment.
        MainActivity.hideKeyboard(getActivity());
        super.onDetach();
    }

    class HelpAdapter extends BaseExpandableListAdapter {

        /**
         * allElements holds the full list for the fragment's life, while contentList is what the
         * list view shows and is replaced on each filter call.
         */
        List<HelpListItem> allElements;

        List<HelpListItem> contentList;

        public HelpAdapter(List<HelpListItem> contentList) {
            this.allElements = contentList;
            // Both fields start as the same list; filter assigns a new list to contentList, so
            // allElements itself is never modified.
            this.contentList = this.allElements;
        }

        @Override
        public int getGroupCount() {
            return contentList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Each question has exactly one child, its answer.
            return 1;
        }

        @Override
        public HelpListItem getGroup(int groupPosition) {
            return contentList.get(groupPosition);
        }

        @Override
        public HelpListItem getChild(int groupPosition, int childPosition) {
            return contentList.get(groupPosition); // there is at most one child and it is the same as parent
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Since each group has only one child, this gives unique ids; for example, group 3
            // child 0 gives 30.
            return groupPosition * 10 + childPosition;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions, and positions change when the list is filtered, so the ids are
            // not stable.
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            HelpListItem item = getGroup(groupPosition);
            // The header layout's root is a TextView, which the cast below relies on; recycled
            // views are reused as they are.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_header_help, null);
            }

            ((TextView) convertView).setText(item.question);
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            HelpListItem item = getGroup(groupPosition);
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_content_help, null);
            }
            TextView contentAnswer = (TextView) convertView;
            contentAnswer.setText(item.answer);
            // Only items built with a listener get a clickable phrase; the others show the plain
            // answer text.
            if (item.listener != null) {
                ClickSpan.clickify(contentAnswer, item.clickableText, item.listener);
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Matching is a case-insensitive substring test on the questions only; for example, the
         * filter "Hotspot" becomes "hotspot" and keeps every question that contains that word in
         * any case. An empty filter restores the full list.
         */
        public void filter(String filter) {
            filter = filter.toLowerCase();
            contentList = new ArrayList<>();

            if (filter.isEmpty()) {
                contentList.addAll(allElements);
            } else {
                for (HelpListItem el : allElements) {
                    if (el.question.toLowerCase().contains(filter)) {
                        contentList.add(el);
                    }
                }
            }
            // Makes the list view redraw from the new contentList.
            notifyDataSetChanged();
        }
    }

    class HelpListItem {

        String question;
        String answer;
        String clickableText;
        ClickSpan.OnClickListener listener;

        HelpListItem(String question, String answer) {
            this.question = question;
            this.answer = answer;
        }

        /**
         * Used for the answer with a clickable phrase; the two-argument form leaves clickableText
         * and listener null.
         */
        HelpListItem(String question, String answer, String clickableText, ClickSpan.OnClickListener listener) {
            this.question = question;
            this.answer = answer;
            this.clickableText = clickableText;
            this.listener = listener;
        }
    }
}

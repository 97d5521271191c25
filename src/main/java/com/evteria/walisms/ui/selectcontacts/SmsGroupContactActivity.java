/*
 * Shows saved group SMS recipient sets from the LogSmsColumns provider as an expandable list, with
 * one group per provider row and one child per recipient. loadGroups queries the rows newest
 * first, splits each row's '#'-separated numbers and contacts into a GroupData, and builds a
 * matching title in groupTitles; GroupAdapter serves both lists by the same index and reports
 * groupCount groups. Tapping a group's check image hands its recipients to the parent tab activity
 * through GroupExpandClickListener. A long press offers deletion: onCreateContextMenu stores the
 * group's row id, the confirmation dialog calls back onClick, and deleteGroup removes the row and
 * runs RefreshTask to reload.
 */
package com.evteria.walisms.ui.selectcontacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.evteria.walisms.provider.ProviderContracts.LogSmsColumns;

import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.components.ButtonTouchListener;
import com.evteria.walisms.ui.components.QLinearLayoutExpand;

import java.util.ArrayList;

import unnamed.DrawableCache;
import unnamed.ThemeManager;

/**
 * 群组短信收件人选择
 */
public class SmsGroupContactActivity extends Activity implements
        DialogInterface.OnClickListener
{
    /**
     * Package-visible so RefreshTask can invalidate and refresh it around a reload.
     */
    GroupAdapter adapter;

    private QLinearLayoutExpand rootLayout;

    private ExpandableListView listView;

    private ScrollView emptyView;

    /**
     * One entry per parsed provider row, in query order; index i matches groupTitles[i] and the
     * adapter's group position i. loadGroups clears and refills it.
     */
    ArrayList<GroupData> groups = new ArrayList<GroupData>(16);

    /**
     * Display title for each group, allocated with the cursor's row count and filled at the same
     * index as groups; the adapter returns it from getGroup, and the context menu uses it as its
     * header.
     */
    private String[] groupTitles;

    /**
     * The number of parsed provider rows, or 0 when the query returns null or no rows.
     * getGroupCount reports this value.
     */
    private int groupCount = 0;

    /**
     * Screen density from onCreate, used to turn dp sizes into pixels for paddings and indents.
     */
    private float density;

    /**
     * Theme choice read once in onCreate from the "style" preference, default 2. Values 0 to 2
     * pick built-in resources, 3 picks a theme package, and any other value leaves the theme
     * fields untouched.
     */
    private int style;

    /**
     * Background for each group row's check image; applyTheme sets it, and createGroupView reads
     * it only when a row view is first built.
     */
    private Drawable groupSelectedDrawable;

    /**
     * Text colour for group titles and child names, applied only when a row view is created.
     */
    private int titleColor;

    /**
     * Text colour for child numbers, applied only when a row view is created.
     */
    private int detailColor;

    /**
     * Provider row id of the group whose context menu was opened last; deleteGroup uses it once
     * the dialog is confirmed.
     */
    private long selectedId;

    /**
     * Last orientation applied to the list padding, so onConfigurationChanged re-pads only when
     * the orientation actually changes.
     */
    private int orientation;

    /** 左填充 */
    private int itemPaddingLeft = 5;

    /** 右填充 */
    private int itemPaddingRight = 10;

    /** 子项的缩进 */
    private int childIndent = 38;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        density = getResources().getDisplayMetrics().density;

        // 初始化视图
        initViews();

        // The style is fixed for this instance: onResume reapplies the theme but never rereads the
        // preference.
        PreferenceStore store = PreferenceStore.getInstance(this);
        style = store.getInt("style", 2);

        // initViews must run first, because loadGroups hides listView and shows emptyView when
        // there are no rows.
        loadGroups();

        // Compound assignment multiplies by the float density and truncates back to int; at
        // density 1.5 the paddings become 7 and 15 pixels and the indent 57. Doing this once per
        // instance keeps the values from being scaled twice.
        itemPaddingLeft *= density;
        itemPaddingRight *= density;
        childIndent *= density;

        // Created after loadGroups, so the first getGroupCount already sees the parsed rows.
        adapter = new GroupAdapter(getApplicationContext());
        listView.setAdapter(adapter);

        orientation = getResources().getConfiguration().orientation;
        // Horizontal padding is 8 dp in portrait and 12 dp otherwise, giving 16 or 24 pixels at
        // density 2; the top 5 and bottom 15 are raw pixels and are not scaled.
        if(Configuration.ORIENTATION_PORTRAIT == orientation)
        {
            listView.setPadding((int) (8.0f * density), 5,
                    (int) (8.0f * density), 15);
        }
        else
        {
            listView.setPadding((int) (12.0f * density), 5,
                    (int) (12.0f * density), 15);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs on every resume, reloading the drawables and colours for the current style.
        applyTheme();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {

        super.onConfigurationChanged(newConfig);

        // Applies the same padding rule as onCreate, but only when the orientation differs from
        // the one last stored.
        if(orientation != newConfig.orientation)
        {
            orientation = newConfig.orientation;
            if(Configuration.ORIENTATION_PORTRAIT == orientation)
            {
                listView.setPadding((int) (8.0f * density), 5,
                        (int) (8.0f * density), 15);
            }
            else
            {
                listView.setPadding((int) (12.0f * density), 5,
                        (int) (12.0f * density), 15);
            }
        }
    }

    /**
     * 初始化视图
     */
    private void initViews()
    {
        // 根布局
        rootLayout = new QLinearLayoutExpand(this);
        // Builds the view tree in code: a vertical root holding the list and an empty-state scroll
        // view, both set to fill the root.
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(rootParams);
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        // 列表
        listView = new ExpandableListView(this);
        // Routes long presses to this activity's onCreateContextMenu.
        listView.setOnCreateContextMenuListener(this);
        // A transparent cache colour hint lets the themed root background show through while the
        // list scrolls.
        listView.setCacheColorHint(0);

        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        listView.setFocusable(true);
        rootLayout.addView(listView, listParams);

        // 空视图
        emptyView = new ScrollView(this);
        emptyView.setFillViewport(true);
        // Starts hidden; loadGroups shows it and hides the list when the query yields no rows.
        emptyView.setVisibility(View.GONE);

        LinearLayout.LayoutParams emptyParams1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        rootLayout.addView(emptyView, emptyParams1);

        TextView textEmptyHint = new TextView(this);
        textEmptyHint.setText(2131361817);
        textEmptyHint.setTextColor(0xFF7f7f7f);
        textEmptyHint.setPadding((int) (10.0f * density),
                (int) (10.0f * density), (int) (10.0f * density), 0);
        textEmptyHint.setTextSize(20.0f);
        textEmptyHint.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams emptyParams2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        emptyView.addView(textEmptyHint, emptyParams2);

        setContentView(rootLayout);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        // Only expandable-list menu info carries a packed position; any other info type ends here
        // with no menu shown.
        ExpandableListView.ExpandableListContextMenuInfo info = null;
        try
        {
            info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        }
        catch(ClassCastException e)
        {
            return;
        }

        // getPackedPositionGroup returns the group index whether a group row or one of its
        // children was pressed, so both offer deletion of the whole group.
        int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        // The value from getGroupId for the pressed row's group, for a group row and a child row
        // alike.
        this.selectedId = adapter.getGroupId(groupPos);

        // The header comes from groupTitles at the same index as groups.
        menu.setHeaderTitle(groupTitles[groupPos]);
        // Item id 0x1 is matched in onContextItemSelected.
        menu.add(0, 0x1, 0, 2131361898);

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item 0x1 opens a confirmation dialog whose positive button calls this activity's
        // onClick; the negative button has no listener and only closes the dialog. The super
        // result is returned in every case.
        switch(item.getItemId())
        {
            case 0x1:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(2131361953);
                builder.setCancelable(true);
                builder.setMessage(2131362373);
                builder.setPositiveButton(2131361962, this);
                builder.setNegativeButton(2131361961, null);

                builder.show();

                break;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Only the positive button deletes, using the selectedId saved when the menu was built.
        switch(which)
        {
            // 删除
            case DialogInterface.BUTTON_POSITIVE:
            {
                deleteGroup(selectedId);
                break;
            }

            default:
                break;
        }
    }

    private void deleteGroup(long id)
    {
        // Any exception from the resolver means no refresh, while a delete that matches no row
        // still counts as done and reloads the list.
        boolean deleted = true;
        try
        {
            ContentResolver client = getContentResolver();
            // The where clause is built from the long id, so id 42 gives "_id=42".
            String where="_id=" + id;
            client.delete(LogSmsColumns.CONTENT_URI, where,null);
        }
        catch(Exception ignore)
        {
            deleted = false;
        }

        if(deleted)
        {
            refreshOnUiThread();
        }
    }

    /**
     * 刷新数据
     */
    private void refreshOnUiThread()
    {
        // runOnUiThread runs the task at once when called on the UI thread and posts it otherwise.
        runOnUiThread(new RefreshTask(this));
    }

    /**
     * Rebuilds groups, groupTitles and groupCount from the provider; the adapter must be told to
     * refresh afterwards, which RefreshTask does.
     */
    final void loadGroups()
    {
        String[] columns = new String[] { "_id",
                "numbers", "contacts" };
        // 获取所有组短信
        ContentResolver resolver = getContentResolver();
        // Sorting by date descending puts the newest saved group first.
        Cursor cursor = resolver.query(
                LogSmsColumns.CONTENT_URI, columns, null, null,
                "date desc");
        // A null cursor counts as zero rows.
        groupCount = null != cursor ? cursor.getCount() : 0;
        groups.clear();
        // With no rows, the cursor is closed, the list is swapped for the empty view and groups
        // stays cleared, so the adapter sees zero groups.
        if(null == cursor || groupCount <= 0)
        {
            if(null != cursor)
            {
                cursor.close();
            }
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }

        try
        {
            // 获取列索引
            int numberColumn = cursor.getColumnIndexOrThrow("numbers");
            int contactColumn = cursor.getColumnIndexOrThrow("contacts");
            int idColumn = cursor.getColumnIndexOrThrow("_id");
            // Sized from the cursor count; if parsing stops early, the trailing slots stay null,
            // but groupCount is cut to match groups.
            groupTitles = new String[groupCount];
            StringBuilder numberBuilder = new StringBuilder(128);

            int index = 0;
            while(cursor.moveToNext())
            {
                numberBuilder.delete(0, numberBuilder.length());

                String numberLine = cursor.getString(numberColumn);
                String contactLine = cursor.getString(contactColumn);

                // Both columns are '#'-separated lists in matching order. Numbers "111#222" with
                // contacts "a#b" give two children and the title "a、b", followed by the two
                // resource strings around the count 2. String.split drops trailing empty parts, so
                // "111#222#" still yields two.
                String[] numbers = numberLine.split("#");
                String[] contacts = contactLine.split("#");
                // The child count comes from the numbers column, so contacts must split into at
                // least as many parts. Fewer parts, or a null column value, throw inside the loop,
                // and the catch keeps only the rows parsed before the failure.
                int count = numbers.length;

                GroupData data = new GroupData();
                data.groupId = cursor.getLong(idColumn);
                for (int i = 0; i < count; i++)
                {
                    data.numbers.add(numbers[i]);
                    data.names.add(contacts[i]);
                    numberBuilder.append(contacts[i]);
                    if(i < count - 1)
                    {
                        numberBuilder.append("、");
                    }
                }
                groups.add(data);

                numberBuilder.append(getResources().getString(2131362048));
                numberBuilder.append(count);
                numberBuilder.append(getResources().getString(2131362049));
                // index advances only per completed row, which keeps groupTitles aligned with
                // groups.
                groupTitles[index++] = numberBuilder.toString();
            }
        }
        catch(IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Reached after either catch, so the cursor is also closed when parsing fails.
        cursor.close();
        // Resets the count to the rows actually parsed: five rows with a failure on the third
        // leave two groups.
        groupCount = groups.size();
    }

    /**
     * 应用样式
     */
    private void applyTheme()
    {
        // Each branch sets the root backgrounds, list selector and dividers, plus the row drawable
        // and colours that createGroupView and createChildView read. A style outside 0 to 3
        // changes nothing.
        DrawableCache cache = DrawableCache.getInstance();
        ExpandableListView listView = this.listView;
        Resources resources = getResources();

        switch(style)
        {
            case 0:
            {
                rootLayout.setBackgroundDrawable(cache.getDrawable(
                        this, 2130837565));
                rootLayout.setBackgroundImage(cache.getDrawable(
                        this, 2130837568));

                // The built-in group indicator is turned off because getGroupView draws its own,
                // from groupIndicator, in each row's icon view.
                listView.setGroupIndicator(null);
                listView.setSelector(cache.getDrawable(
                        this, 2130837562));
                listView.setDivider(cache.getDrawable(
                        this, 2130837708));
                listView.setChildDivider(cache.getDrawable(
                        this, 2130837824));

                groupSelectedDrawable = resources.getDrawable(
                        2130837811);
                titleColor = resources.getColor(2131230740);
                detailColor = resources.getColor(2131230723);
                break;
            }

            case 1:
            {
                rootLayout.setBackgroundDrawable(cache.getDrawable(
                        this, 2130837566));
                rootLayout.setBackgroundImage(cache.getDrawable(
                        this, 2130837569));

                listView.setGroupIndicator(null);
                listView.setSelector(cache.getDrawable(
                        this, 2130837563));
                listView.setDivider(cache.getDrawable(
                        this, 2130837709));
                listView.setChildDivider(cache.getDrawable(
                        this, 2130837825));

                groupSelectedDrawable = resources.getDrawable(
                        2130837812);
                titleColor = resources.getColor(2131230767);
                detailColor = resources.getColor(2131230750);
                break;
            }

            case 2:
            {
                rootLayout.setBackgroundDrawable(cache.getDrawable(
                        this, 2130837564));
                rootLayout.setBackgroundImage(cache.getDrawable(
                        this, 2130837567));

                listView.setGroupIndicator(null);
                listView.setSelector(cache.getDrawable(
                        this, 2130837561));
                listView.setDivider(cache.getDrawable(
                        this, 2130837707));
                listView.setChildDivider(cache.getDrawable(
                        this, 2130837823));

                groupSelectedDrawable = resources.getDrawable(
                        2130837810);
                titleColor = resources.getColor(2131230797);
                detailColor = resources.getColor(2131230780);
                break;
            }

            // 皮肤包
            case 3:
            {
                // Style 3 loads the package named by the "theme_package_name" preference and looks
                // up each drawable and colour by name in it.
                PreferenceStore store = PreferenceStore.getInstance(this);
                String pkg = store.getString("theme_package_name");
                ThemeManager theme = ThemeManager.getInstance(this);
                theme.loadThemePackage(pkg);

                rootLayout.setBackgroundDrawable(theme.getDrawable("bg_main"));
                rootLayout.setBackgroundImage(theme.getTailDrawable("bg_main_tail"));

                listView.setGroupIndicator(null);
                listView.setSelector(theme.getDrawable("bg_listitem_selector"));
                listView.setDivider(theme.getDrawable("list_divider"));
                listView.setChildDivider(theme.getDrawable("sub_list_divider"));

                groupSelectedDrawable = theme.getDrawable("sms_group_selected");
                titleColor = theme.getColor("contact_item");
                detailColor = theme.getColor("sms_list_default");
                break;
            }

            default:
                break;
        }
    }

    /**
     * 联系人组数据
     */
    class GroupData
    {
        /**
         * Provider _id of the row, used as the adapter's group id and for deletion.
         */
        public long groupId;

        /**
         * Recipient numbers; names holds the matching contact names at the same indexes.
         */
        public ArrayList<String> numbers = new ArrayList<String>(32);

        public ArrayList<String> names = new ArrayList<String>(32);

        /**
         * The constructor is private, so only this activity creates entries, inside loadGroups.
         */
        private GroupData()
        {
        }
    }

    /**
     * 适配器
     */
    class GroupAdapter extends BaseExpandableListAdapter
    {
        /**
         * The outer activity, exposed so GroupExpandClickListener can reach groups and the parent
         * tab activity.
         */
        final SmsGroupContactActivity activity = SmsGroupContactActivity.this;

        private Context context;

        /** 可绘制对象缓存 */
        private DrawableCache drawables;

        public GroupAdapter(Context context)
        {
            this.context = context;
            drawables = DrawableCache.getInstance();
        }

        private View createGroupView(boolean isExpanded)
        {
            // Builds a horizontal row: an indicator icon on the left, a title that takes the
            // leftover width through weight 1, and the check image on the right. Colours and
            // drawables come from the current theme fields at creation time only, so reused rows
            // keep them.
            AbsListView.LayoutParams rootParams = new AbsListView.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            LayoutParams params = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // 主容器
            GroupViewHolder holder = new GroupViewHolder();
            LinearLayout rootLayout = new LinearLayout(context);
            rootLayout.setOrientation(LinearLayout.HORIZONTAL);
            rootLayout.setGravity(Gravity.CENTER_VERTICAL);
            rootLayout.setLayoutParams(rootParams);
            rootLayout.setPadding(0, 2, 0, 2);

            // 图标
            LinearLayout iconLayout = new LinearLayout(context);
            iconLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            ImageView iconView = new ImageView(context);
            iconView.setPadding(2, 2, 0, 2);
            holder.iconView = iconView;
            iconLayout.addView(holder.iconView, params);
            rootLayout.addView(iconLayout, params);

            // 名称
            TextView textView = new TextView(context);
            textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            textView.setPadding(itemPaddingLeft, 5, itemPaddingRight, 5);
            textView.setTextSize(20.0f);
            textView.setTextColor(titleColor);
            textView.setSingleLine();
            // Single line with the middle elided, so the start of the names and the count suffix
            // both stay visible.
            textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            holder.nameView = textView;

            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
            rootLayout.addView(holder.nameView, nameParams);

            // 容器
            LinearLayout containerLayout = new LinearLayout(context);
            containerLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

            // 选择
            ImageView selectView = new ImageView(context);
            selectView.setPadding(8, 2, 8, 2);
            selectView.setBackgroundDrawable(groupSelectedDrawable);
            selectView.setOnTouchListener(new ButtonTouchListener());
            // Its click listener is attached in getGroupView on every bind, not here.
            holder.checkView = selectView;

            containerLayout.addView(holder.checkView, params);
            rootLayout.addView(containerLayout, params);

            // The holder tag is how getGroupView finds the sub-views when a row is reused.
            rootLayout.setTag(holder);

            return rootLayout;
        }

        /**
         * 创建子视图
         */
        private View createChildView()
        {
            // Stacks the contact name over its number, both indented by the density-scaled
            // childIndent.
            ChildViewHolder holder = new ChildViewHolder();
            AbsListView.LayoutParams rootParams = new AbsListView.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(rootParams);

            TextView titleView = new TextView(context);
            titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            titleView.setPadding(childIndent, 0, 0, 0);
            titleView.setTextSize(16.0f);
            titleView.setTextColor(titleColor);
            holder.titleView = titleView;
            layout.addView(holder.titleView, rootParams);

            TextView subtitleView = new TextView(context);
            subtitleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            subtitleView.setPadding(childIndent, 0, 0, 0);
            subtitleView.setTextSize(16.0f);
            subtitleView.setTextColor(detailColor);
            holder.subtitleView = subtitleView;
            layout.addView(holder.subtitleView, rootParams);

            layout.setTag(holder);

            return layout;
        }

        /**
         * 取分组指示器
         * 
         * @param isExpanded 是否展开
         */
        private Drawable groupIndicator(boolean isExpanded)
        {
            // Stays null for any style outside 0 to 3, or when the theme manager is null, leaving
            // the icon without a background.
            Drawable drawable = null;

            switch(style)
            {
                case 0:
                {
                    drawable = isExpanded ? drawables.getDrawable(context,
                            2130837663) : drawables.getDrawable(context,
                            2130837666);
                    break;
                }

                case 1:
                {
                    drawable = isExpanded ? drawables.getDrawable(context,
                            2130837664) : drawables.getDrawable(context,
                            2130837667);
                    break;
                }

                case 2:
                {
                    drawable = isExpanded ? drawables.getDrawable(context,
                            2130837662) : drawables.getDrawable(context,
                            2130837665);
                    break;
                }

                // 皮肤包
                case 3:
                {
                    ThemeManager theme = ThemeManager.getInstance(context);
                    if(null != theme)
                    {
                        drawable = isExpanded ? theme.getDrawable("group_expand")
                                : theme.getDrawable("group_fold");
                    }
                    break;
                }

                default:
                    break;
            }

            return drawable;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            GroupData data = groups.get(groupPosition);
            // Returns the recipient number, not the name.
            return data.numbers.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            // Child ids are just positions; only group ids come from the provider.
            return childPosition;
        }

        @Override
        public View getChildView(final int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent)
        {
            // Recycled views are assumed to come from createChildView, since their tag is cast to
            // ChildViewHolder.
            if(null == convertView)
            {
                convertView = createChildView();
            }

            ChildViewHolder holder = (ChildViewHolder) convertView.getTag();
            // Name and number come from the same index of the group's two parallel lists.
            holder.titleView.setText(groups.get(groupPosition).names.get(
                    childPosition));
            holder.subtitleView.setText(groups.get(groupPosition).numbers.get(
                    childPosition));

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            GroupData data = groups.get(groupPosition);
            return data.numbers.size();
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            // The title string built by loadGroups; getGroupView uses its toString as the row
            // text.
            return groupTitles[groupPosition];
        }

        @Override
        public int getGroupCount()
        {
            // loadGroups sets this to groups.size() once parsing ends.
            return groupCount;
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            // The provider row id, which onCreateContextMenu stores for deletion.
            GroupData data = groups.get(groupPosition);
            return data.groupId;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent)
        {
            if(null == convertView)
            {
                convertView = createGroupView(isExpanded);
            }

            GroupViewHolder holder = (GroupViewHolder) convertView.getTag();

            // 修改指示器
            Drawable drawable = groupIndicator(isExpanded);
            // Reapplied on every bind because the same view may be reused for a group in the other
            // expansion state.
            holder.iconView.setBackgroundDrawable(drawable);

            holder.nameView.setText(getGroup(groupPosition).toString());
            // A new listener is made on each bind so the tap acts on this group position even when
            // the row previously showed another group.
            holder.checkView.setOnClickListener(new GroupExpandClickListener(
                    this, groupPosition));

            return convertView;
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            // Child rows aren't selectable; picking is done on a whole group through its check
            // image.
            return false;
        }
    }

    /**
     * 联系人组视图持有器
     */
    private static class GroupViewHolder
    {
        /**
         * Shows the expand or collapse indicator from groupIndicator.
         */
        public ImageView iconView;

        public TextView nameView;

        /**
         * Tapping it returns the group's recipients through GroupExpandClickListener.
         */
        public ImageView checkView;
    }

    /**
     * 子联系人视图持有器
     */
    private static class ChildViewHolder
    {
        /**
         * Contact name; subtitleView holds the number.
         */
        public TextView titleView;

        public TextView subtitleView;
    }
}

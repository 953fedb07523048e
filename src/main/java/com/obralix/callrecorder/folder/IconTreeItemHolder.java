/*
 * Builds the row view for each folder node of an AndroidTreeView. Each row has a label in a font
 * loaded from assets, an icon, an expand arrow and a delete button. The label and arrow views are
 * kept in fields so that toggle can later swap the arrow drawable. IconTreeItem is the value
 * attached to each node: an icon resource, a label, a file path and a Context used for asset
 * access. Deletion and the add and remove helpers all go through getTreeView(), so they only work
 * once the holder belongs to a tree view.
 */
package com.obralix.callrecorder.folder;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.johnkil.print.PrintView;
import com.obralix.callrecorder.R;
import com.unnamed.b.atv.model.TreeNode;

public class IconTreeItemHolder extends TreeNode.BaseNodeViewHolder<IconTreeItemHolder.IconTreeItem> {
    private TextView tvValue;
    private PrintView arrowView;

    public IconTreeItemHolder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(final TreeNode node, IconTreeItem value) {

        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.layout_icon_node, null, false);


        tvValue = view.findViewById(R.id.node_value);
        // The font is loaded through the item's own Context on every createNodeView call, so each
        // IconTreeItem must carry a non-null Context.
        Typeface typeface = Typeface.createFromAsset(value.mContext.getAssets(), "fonts/sf-ui-text-regular.ttf");
        tvValue.setTypeface(typeface);
        tvValue.setText(value.text);

        final PrintView iconView = view.findViewById(R.id.icon);
        iconView.setImageResource(value.icon);

        arrowView = view.findViewById(R.id.arrow_icon);
        // Rows start with the details arrow; toggle later replaces it with the less or more folder
        // drawable.
        arrowView.setImageResource(R.drawable.ic_more_details);

        view.findViewById(R.id.btn_addFolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        view.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getTreeView().removeNode(node);
            }
        });
        // Nodes at level 1 are shown without a delete button.
        if (node.getLevel() == 1) view.findViewById(R.id.btn_delete).setVisibility(View.GONE);

        return view;
    }

    @Override
    public void toggle(boolean active) {
        // Uses the arrowView stored by createNodeView, so it must not run before this node's view
        // has been created.
        arrowView.setImageResource(active ? R.drawable.ic_less_folder : R.drawable.ic_more_folder);
    }

    public static class IconTreeItem {
        public int icon;
        public String text;
        /**
         * Absolute folder path. TreeViewActivity shows it in its status bar and lists it on
         * expansion.
         */
        public String path;
        public Context mContext;

        public IconTreeItem(int icon, String text, String path, Context context) {
            this.icon = icon;
            this.text = text;
            this.path = path;
            mContext = context;
        }
    }

    public void addChildView(TreeNode  parent, TreeNode node) {
        getTreeView().addNode(parent, node);
    }

    public void removeChildView(TreeNode node) {
        getTreeView().removeNode(node);
    }
}

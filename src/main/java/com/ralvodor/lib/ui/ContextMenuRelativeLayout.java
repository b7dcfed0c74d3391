/*
 * A RelativeLayout that reports a caller-supplied tag as its context menu info. setContextMenuInfo
 * wraps the tag in a TaggedContextMenuInfo, and the framework receives it through
 * getContextMenuInfo when it builds a context menu for this view.
 */
package com.ralvodor.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.widget.RelativeLayout;

/**
 * Class for creating RelativeLayout elements that can act as views that can trigger a context menu
 */
public class ContextMenuRelativeLayout extends RelativeLayout {
    private ContextMenu.ContextMenuInfo mContextMenuInfo;

    public interface TaggedContextMenuInfo extends ContextMenu.ContextMenuInfo {
        Object getTag();
    }

    public ContextMenuRelativeLayout(Context context) {
        super(context);
    }

    public ContextMenuRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContextMenuInfo(final Object tag) {
        this.mContextMenuInfo = new TaggedContextMenuInfo() {
            @Override
            public Object getTag() {
                return tag;
            }
        };
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        // Returns null until setContextMenuInfo has been called, and each later call replaces the
        // tag.
        return mContextMenuInfo;
    }
}

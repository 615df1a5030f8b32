/*
 * Maps the integer tag that opens each flattened RemoteViews action to the parser for its payload,
 * so a caller holding a tag gets its parser with forType(tag).getParser(). Tags 7 and 16, anything
 * above 17 and any negative tag have no constant of their own and fall to UNKNOWN.
 */
package com.solrinex.tucsy.remoteviews;

import com.solrinex.tucsy.a5.parsers.ActionParser;
import com.solrinex.tucsy.a5.parsers.BitmapReflectionParser;
import com.solrinex.tucsy.a5.parsers.ColorFilterParser;
import com.solrinex.tucsy.a5.parsers.DrawableParamsParser;
import com.solrinex.tucsy.a5.parsers.EmptyViewParser;
import com.solrinex.tucsy.a5.parsers.FillInIntentParser;
import com.solrinex.tucsy.a5.parsers.KeyedValueParser;
import com.solrinex.tucsy.a5.parsers.NoOpParser;
import com.solrinex.tucsy.a5.parsers.PendingIntentActionParser;
import com.solrinex.tucsy.a5.parsers.PendingIntentTemplateParser;
import com.solrinex.tucsy.a5.parsers.ReflectionWithoutParamsParser;
import com.solrinex.tucsy.a5.parsers.RemoteViewsIntentParser;
import com.solrinex.tucsy.a5.parsers.RemoteViewsListParser;
import com.solrinex.tucsy.a5.parsers.TextViewDrawableParser;
import com.solrinex.tucsy.a5.parsers.TextViewSizeParser;
import com.solrinex.tucsy.a5.parsers.ViewGroupParser;

/**
 * The RemoteViews action tags, each with the parser that reads its flattened form. Tags no
 * constant names map to UNKNOWN, whose parser reads nothing and gives null.
 */
public enum ViewActionType
{
    SET_PENDING_INTENT(1, new PendingIntentActionParser()),
    REFLECTION(2, new KeyedValueParser()),
    SET_DRAWABLE_PARAMS(3, new DrawableParamsParser()),
    VIEW_GROUP(4, new ViewGroupParser()),
    REFLECTION_WITHOUT_PARAMS(5, new ReflectionWithoutParamsParser()),
    SET_EMPTY_VIEW(6, new EmptyViewParser()),
    SET_PENDING_INTENT_TEMPLATE(8, new PendingIntentTemplateParser()),
    SET_FILL_IN_INTENT(9, new FillInIntentParser()),
    SET_REMOTE_VIEWS_ADAPTER_INTENT(10, new RemoteViewsIntentParser()),
    TEXT_VIEW_DRAWABLE(11, new TextViewDrawableParser()),
    BITMAP_REFLECTION(12, new BitmapReflectionParser()),
    TEXT_VIEW_SIZE(13, new TextViewSizeParser()),
    /**
     * VIEW_PADDING has its own tag but uses the same parser kind as UNKNOWN, so the action is
     * recognized but read no further.
     */
    VIEW_PADDING(14, new NoOpParser()),
    SET_REMOTE_VIEWS_ADAPTER_LIST(15, new RemoteViewsListParser()),
    TEXT_VIEW_DRAWABLE_COLOR_FILTER_ACTION(17, new ColorFilterParser()),
    /**
     * -1 is outside every listed tag, so the loop in forType returns UNKNOWN only when asked for
     * -1 itself; every other miss reaches the return after the loop.
     */
    UNKNOWN(-1, new NoOpParser());

    private final int tag;
    private final ActionParser parser;

    ViewActionType(int tag, ActionParser parser)
    {
        this.tag = tag;
        this.parser = parser;
    }

    public int getTag()
    {
        return tag;
    }

    /**
     * The parsers keep no state, so one instance serves every action of the type.
     */
    public ActionParser getParser()
    {
        return parser;
    }

    /**
     * Never null: an unlisted tag gives UNKNOWN.
     */
    public static ViewActionType forType(int tag)
    {
        // A linear search over values(), which builds a new array on each call. Tags are unique,
        // so the first hit is the only one. Example: forType(16) matches nothing and returns
        // UNKNOWN.
        for (ViewActionType type : values())
        {
            if (type.tag == tag)
                return type;
        }
        return UNKNOWN;
    }
}

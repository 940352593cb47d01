/*
 * Shows up to eight text lines in an important-information bar on a page layout. add writes into
 * the first slot whose text is empty, as found by nextAvailableView, and then makes that slot and
 * the bar visible. The four-argument add can also underline a linked substring and attach a click
 * listener. reset hides the bar and clears each slot's text, listener and visibility. Slots
 * therefore fill in order until reset empties them, and each public method does nothing when the
 * layout has no bar.
 */
package com.draterio.fndmob.android.global;

import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draterio.fndmob.android.R;
import com.dorravo.architecture.assistants.MetrixControlAssistant;
import com.dorravo.architecture.utilities.MetrixStringHelper;

public class IfsImportantInformation
{
    /**
     * The bar lookup comes first so layouts built without the bar are skipped entirely; otherwise
     * all eight slots are cleared in the same fixed order nextAvailableView uses.
     */
    public static void reset(final ViewGroup pageLayout)
    {
        if (MetrixControlAssistant.getControl(R.id.important_information_bar, pageLayout) == null)
        {
            return;
        }

        MetrixControlAssistant.getControl(R.id.important_information_bar, pageLayout).setVisibility(View.GONE);

        resetView(R.id.important_information, pageLayout);
        resetView(R.id.important_information2, pageLayout);
        resetView(R.id.important_information3, pageLayout);
        resetView(R.id.important_information4, pageLayout);
        resetView(R.id.important_information5, pageLayout);
        resetView(R.id.important_information6, pageLayout);
        resetView(R.id.important_information7, pageLayout);
        resetView(R.id.important_information8, pageLayout);
    }

    /**
     * Each slot is cleared inside its own try, so a slot that is missing or fails is logged and
     * the remaining slots are still reset. Emptying the text matters because nextAvailableView
     * treats only empty text as free.
     */
    private static void resetView(final int viewId, final ViewGroup pageLayout)
    {
        try
        {
            final View view = MetrixControlAssistant.getControl(viewId, pageLayout);
            MetrixControlAssistant.setValue(view, "");
            view.setOnClickListener(null);
            view.setVisibility(View.GONE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Example: for valueToAdd "Call 555" and hyperLinkValue "555", the shown text is the marker
     * character, a space, then "Call 555". The underline runs from index 7 to 10, since the prefix
     * is 2 characters and "Call " is 5. Only the first occurrence of the link text is underlined.
     */
    public static void add(final ViewGroup pageLayout, final String valueToAdd, final String hyperLinkValue, final View.OnClickListener onClickListener)
    {
        if (pageLayout == null || MetrixStringHelper.isNullOrEmpty(valueToAdd))
        {
            return;
        }

        if (MetrixControlAssistant.getControl(R.id.important_information_bar, pageLayout) == null)
        {
            return;
        }

        final String newImportantInfo = "\u0095 " + valueToAdd;
        SpannableString spannableString = new SpannableString(newImportantInfo);

        // The contains check keeps indexOf from returning -1 into setSpan. When the link text is
        // absent, the line is still shown unstyled and the listener is still attached.
        if (!MetrixStringHelper.isNullOrEmpty(hyperLinkValue) && newImportantInfo.contains(hyperLinkValue))
        {
            spannableString.setSpan(new UnderlineSpan(), newImportantInfo.indexOf(hyperLinkValue), newImportantInfo.indexOf(hyperLinkValue) + hyperLinkValue.length(), 0);
        }

        // Any failure here, such as the slot lookup or the TextView cast, is printed. The bar's
        // visibility is changed only after the slot was filled successfully.
        try
        {
            final int id = nextAvailableView(pageLayout);
            TextView textView = (TextView)MetrixControlAssistant.getControl(id, pageLayout);
            textView.setText(spannableString);
            textView.setVisibility(View.VISIBLE);

            if (onClickListener != null)
            {
                textView.setOnClickListener(onClickListener);
            }

            // The bar is revealed only after a line has gone in, so an empty bar never becomes
            // visible through add.
            MetrixControlAssistant.getControl(R.id.important_information_bar, pageLayout).setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Plain-text variant: it writes the prefixed text through setValue with no span, and sets no
     * listener.
     */
    public static void add(final ViewGroup pageLayout, final String valueToAdd)
    {
        if (pageLayout == null || MetrixStringHelper.isNullOrEmpty(valueToAdd))
        {
            return;
        }

        if (MetrixControlAssistant.getControl(R.id.important_information_bar, pageLayout) == null)
        {
            return;
        }

        final String newImportantInfo = "\u0095 " + valueToAdd;

        final int id = nextAvailableView(pageLayout);

        try
        {
            MetrixControlAssistant.setValue(id, pageLayout, newImportantInfo);

            MetrixControlAssistant.getControl(id, pageLayout).setVisibility(View.VISIBLE);
            MetrixControlAssistant.getControl(R.id.important_information_bar, pageLayout).setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // Returns the first empty information view, or -1 when all are in use.
    private static int nextAvailableView(final ViewGroup pageLayout)
    {
        // Slots are checked in fixed order from 1 to 8, so the earliest free slot wins. For
        // example, with slots 1 and 3 filled, slot 2 is returned.
        if (MetrixStringHelper.isNullOrEmpty(MetrixControlAssistant.getValue(R.id.important_information, pageLayout)))
        {
            return R.id.important_information;
        }
        else if (MetrixStringHelper.isNullOrEmpty(MetrixControlAssistant.getValue(R.id.important_information2, pageLayout)))
        {
            return R.id.important_information2;
        }
        else if (MetrixStringHelper.isNullOrEmpty(MetrixControlAssistant.getValue(R.id.important_information3, pageLayout)))
        {
            return R.id.important_information3;
        }
        else if (MetrixStringHelper.isNullOrEmpty(MetrixControlAssistant.getValue(R.id.important_information4, pageLayout)))
        {
            return R.id.important_information4;
        }
        else if (MetrixStringHelper.isNullOrEmpty(MetrixControlAssistant.getValue(R.id.important_information5, pageLayout)))
        {
            return R.id.important_information5;
        }
        else if (MetrixStringHelper.isNullOrEmpty(MetrixControlAssistant.getValue(R.id.important_information6, pageLayout)))
        {
            return R.id.important_information6;
        }
        else if (MetrixStringHelper.isNullOrEmpty(MetrixControlAssistant.getValue(R.id.important_information7, pageLayout)))
        {
            return R.id.important_information7;
        }
        else if (MetrixStringHelper.isNullOrEmpty(MetrixControlAssistant.getValue(R.id.important_information8, pageLayout)))
        {
            return R.id.important_information8;
        }

        return -1;
    }
}

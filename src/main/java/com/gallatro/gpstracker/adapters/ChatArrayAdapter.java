/*
 * Shows chat messages as speech bubbles in a list and tracks which messages the user has picked
 * for selection. Messages live in the adapter's own list, which drives getCount and getItem, and
 * are also passed on to the base ArrayAdapter. getView turns each message's HTML into styled text,
 * trims the blank lines around it, and highlights the row when its message ID is in the selection
 * map. The selection map is keyed by message ID cast to int and is shared by getView, remove and
 * the selection methods.
 */
package com.gallatro.gpstracker.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallatro.gpstracker.R;
import com.gallatro.gpstracker.utils.ChatMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Row views are reused, and the view fields below are reassigned on every getView call, so they
 * only ever refer to the row most recently bound.
 */
public class ChatArrayAdapter extends ArrayAdapter<ChatMessage> {

    //Linear Layout
    private LinearLayout containerLayout;
    private LinearLayout messageContainer;

    //Text view
    private TextView chatText;
    private TextView timeOfChat;

    //Calculation
    private int windowWidth;

    /**
     * Holds the messages in display order; getCount and getItem read this list rather than the
     * base adapter's.
     */
    private List<ChatMessage> chatMessageList = new ArrayList<>();
    private Context context;
    /**
     * Maps message ID (as int) to true for selected messages; unselected IDs are deleted rather
     * than stored as false, so size() is the selected count.
     */
    private volatile SparseBooleanArray mSelectedItemsIds;
    private Resources resources;


    public ChatArrayAdapter(Context context,int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
        mSelectedItemsIds = new SparseBooleanArray();
        this.resources = this.context.getResources();

        // Message bubbles may use at most three quarters of the display width
        windowWidth = context.getResources().getDisplayMetrics().widthPixels * 3 / 4;
    }

    @Override
    public void add(ChatMessage object) {
        chatMessageList.add(object);
        super.add(object);
    }
    /**
     * Each string must parse as a long, or Long.valueOf throws NumberFormatException. Removing a
     * message also drops its selection entry.
     */
    public void remove(String[] selectedID) {
        for(int i = 0 ; i < chatMessageList.size() ; i++ )
        {
            ChatMessage chatMessage = chatMessageList.get(i);
            for(int j = 0 ; j < selectedID.length ; j++ )
            {
                long chatMessageID = Long.valueOf(selectedID[j]);

                if(chatMessage.messageID == chatMessageID)
                {
                    chatMessageList.remove(i);
                    mSelectedItemsIds.delete((int) chatMessageID);
                    super.remove(chatMessage);
                    // Step back one index because the removal shifted the next message into slot
                    // i; the break stops checking further IDs against a message that is already
                    // gone.
                    i--;
                    break;
                }
            }
        }
    }
    public void clearAll() {
        chatMessageList.clear();
        super.clear();
    }
    public void add(ChatMessage object, boolean atFirstPosition) {
         if(atFirstPosition)
         {
             chatMessageList.add(0, object);
         }
        super.add(object);
    }

    public int getCount() {
        return this.chatMessageList.size();
    }

    public ChatMessage getItem(int index) {
        return this.chatMessageList.get(index);
    }

    /**
     * Selected rows get a translucent blue background and unselected rows get a transparent one,
     * so a reused row never keeps the previous message's highlight. Bubble drawable and gravity
     * follow the left flag.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.activity_chat_singlemessage, parent,
                    false);
        }

        containerLayout = (LinearLayout) row.findViewById(R.id.containerLayout);
        messageContainer = (LinearLayout) row.findViewById(R.id.messageContainer);
        ChatMessage chatMessageObj = getItem(position);

        chatText = (TextView) row.findViewById(R.id.singleMessage);

        timeOfChat = (TextView)row.findViewById(R.id.tvTimeOfMessage);
        chatText.setMaxWidth(windowWidth);
        // The image getter treats each img source as the name of a drawable in the app package;
        // for a name that is none it returns null, and fromHtml shows its placeholder image.
        // The cast relies on fromHtml returning a SpannableStringBuilder, which trimSpannable then
        // edits in place.
        SpannableStringBuilder spanned = (SpannableStringBuilder) Html.fromHtml(chatMessageObj.message, new Html.ImageGetter() {
            public Drawable getDrawable(String source) {
                int resourceID = resources.getIdentifier(source, "drawable",
                        context.getApplicationContext().getPackageName());
                if (resourceID == 0)
                    return null;
                Drawable drawable = resources.getDrawable(resourceID);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight());
                return drawable;
            }
        }, null);
        spanned =trimSpannable(spanned);
        chatText.setText(spanned, TextView.BufferType.SPANNABLE);
        timeOfChat.setText(chatMessageObj.timeOfChat);
        int chatMessageID;
        chatMessageID = (int)chatMessageObj.messageID;
        // The row's view ID becomes the message ID, so the list's click handling can get back to
        // the message for toggleSelection.
        row.setId(chatMessageID);
        if(mSelectedItemsIds.get(chatMessageID))
        {
            row.setSelected(true);
            row.setBackgroundColor(0x99AFE2FB);
        }
        else
        {
            row.setSelected(false);
            row.setBackgroundColor(Color.TRANSPARENT);
        }
        messageContainer.setBackgroundResource(chatMessageObj.left ? R.drawable.bubble_a : R.drawable.bubble_b);
        containerLayout.setGravity(chatMessageObj.left ? Gravity.LEFT : Gravity.RIGHT);
        return row;
    }
    /**
     * Counts the leading and trailing newlines on a string copy, then deletes that many characters
     * from the builder in place. For example, "\n\nhi\n" gives trimStart 2 and trimEnd 1: deleting
     * 0..2 leaves "hi\n", and the second delete reads the new length 3 and removes 2..3, leaving
     * "hi". Text made only of newlines is consumed entirely by the first loop and ends up empty.
     */
    private SpannableStringBuilder trimSpannable(SpannableStringBuilder spannable)
    {


        if(spannable == null)
            return null;

        int trimStart = 0;
        int trimEnd = 0;

        String text = spannable.toString();

        while(text.length() > 0 && text.startsWith("\n"))
        {
            text = text.substring(1);
            trimStart += 1;
        }

        while(text.length() > 0 && text.endsWith("\n"))
        {
            text = text.substring(0, text.length() - 1);
            trimEnd += 1;
        }

        return spannable.delete(0, trimStart).delete(spannable.length() - trimEnd, spannable.length());

    }
    /**
     * Returns the state before the toggle. For example, an unselected ID reads false, is stored as
     * selected, and false is returned.
     */
    public boolean toggleSelection(int chatMessageID) {
        boolean isViewSelected;
        isViewSelected = mSelectedItemsIds.get(chatMessageID);
        selectView(chatMessageID, !isViewSelected);
        return isViewSelected;
    }

    /**
     * Changes only the map; the list is not redrawn until the caller notifies it.
     */
    public void selectView(int chatMessageID, boolean value) {
        if (value) mSelectedItemsIds.put(chatMessageID, value);
        else mSelectedItemsIds.delete(chatMessageID);

    }
    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    /**
     * Replaces the map instead of clearing it, so a map obtained earlier from getSelectedIds keeps
     * its old entries.
     */
    public void clearSelection() {
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * Returns the live map, so later selectView calls show up in it until clearSelection swaps in
     * a new map.
     */
    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }


}

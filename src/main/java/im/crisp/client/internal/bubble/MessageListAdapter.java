/*
 * Turns a date-keyed map of message lists into a flat list of RecyclerView rows and binds each row
 * to a view holder. rebuildRows walks the groups in key order and emits rows into rows, dateRows
 * and messageRows. A group gets a date row first, unless its key equals Utils.minDate or
 * Utils.maxDate; its messages follow. getItemViewType hands out each row's ViewType ordinal.
 * onCreateViewHolder turns that ordinal back into a layout and holder, and onBindViewHolder finds
 * the message through the row's group and item indexes. Every message callback reloads from
 * CacheStore and rebuilds all rows, while attach and detach hooks start and stop animations and
 * route identity selections.
 */
package im.crisp.client.internal.bubble;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.content.AudioContent;
import im.crisp.client.internal.content.DownloadMessageContent;
import im.crisp.client.internal.content.FieldContent;
import im.crisp.client.internal.content.PickerContent;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.model.ChatPresence;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model.User;
import im.crisp.client.internal.socket.CrispBus;
import im.crisp.client.internal.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Adapter listing messages grouped by date, with a date row before each dated group.
 */
public final class MessageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * One adapter position: its view type, the group's index in messageGroups iteration order, the
     * message's index inside that group, and its index in rows.
     */
    private static final class Row {
        private final ViewType type;
        private final int groupIndex;
        private final int itemIndex;
        private final int rowIndex;

        private Row(
                @NonNull ViewType type,
                int groupIndex,
                int itemIndex,
                int rowIndex) {
            this.type = type;
            this.groupIndex = groupIndex;
            this.itemIndex = itemIndex;
            this.rowIndex = rowIndex;
        }

        /**
         * Date rows point at no message, so itemIndex is -1; rowIndex is -1 when the row is
         * recorded but never added to rows.
         */
        private static Row dateRow(int groupIndex, int rowIndex) {
            return new Row(ViewType.DATE, groupIndex, -1, rowIndex);
        }

        /**
         * The view type comes from the message, so the holder class always matches what the
         * message's content holds.
         */
        private static Row messageRow(Message message, int groupIndex, int itemIndex, int rowIndex) {
            return new Row(ViewType.fromMessage(message), groupIndex, itemIndex, rowIndex);
        }
    }

    // Enumeration of all possible view types with additional logic to map between Message and ViewType.
    private enum ViewType {
        /**
         * Each constant's ordinal is the integer view type, and onCreateViewHolder turns it back
         * with values()[viewType], so reordering the constants changes the mapping on both sides
         * together.
         */
        DATE,
        MESSAGE_ANIMATION,
        MESSAGE_AUDIO,
        MESSAGE_FIELD,
        MESSAGE_FILE,
        MESSAGE_IDENTITY,
        MESSAGE_IMAGE,
        MESSAGE_PICKER,
        MESSAGE_TEXT,
        MESSAGE_TYPING;

        /**
         * FILE splits on whether the content is an image, and PICKER splits on the identity prompt
         * id. Every other type splits on the typing id. For example, a FILE message whose
         * DownloadMessageContent reports isImage() true becomes MESSAGE_IMAGE, and any other FILE
         * becomes MESSAGE_FILE.
         */
        private static ViewType fromMessage(Message message) {
            switch (message.getType()) {
                case ANIMATION: {
                    return MESSAGE_ANIMATION;
                }
                case FILE: {
                    final DownloadMessageContent content = (DownloadMessageContent) message.getContent();
                    return content.isImage() ? MESSAGE_IMAGE : MESSAGE_FILE;
                }
                case AUDIO: {
                    return MESSAGE_AUDIO;
                }
                case FIELD: {
                    return MESSAGE_FIELD;
                }
                case PICKER: {
                    return message.getId() == Utils.IDENTITY_PROMPT_ID
                            ? MESSAGE_IDENTITY
                            : MESSAGE_PICKER;
                }
                default: {
                    return message.getId() == Utils.TYPING_ID
                            ? MESSAGE_TYPING
                            : MESSAGE_TEXT;
                }
            }
        }
    }

    /**
     * TreeMap keeps groups in ascending date order; the position of a key in that order is the
     * groupIndex stored in each Row.
     */
    private TreeMap<Date, ArrayList<Message>> messageGroups;

    /**
     * One entry per adapter position, rebuilt from scratch on every reload.
     */
    private ArrayList<Row> rows;

    private TreeMap<Date, Row> dateRows;
    /**
     * Keyed by message id, so a duplicate id keeps only the row put last; getIdentityPosition
     * looks up the identity prompt here.
     */
    private TreeMap<Long, Row> messageRows;
    /**
     * Every animation holder created is added here, and none is removed one by one; the whole list
     * is replaced when the adapter leaves its RecyclerView.
     */
    private ArrayList<ImageMessageViewHolder> attachedAnimators = new ArrayList<>();

    /**
     * Set while an identity holder is attached to the window and cleared when it detaches.
     */
    private IdentityMessageHolder attachedIdentityHolder;
    /**
     * A selection that arrived while no identity holder was attached, applied and cleared on the
     * next attach.
     */
    private ChatPresence.ActionListener pendingIdentityType;

    public MessageListAdapter(@NonNull TreeMap<Date, ArrayList<Message>> messageGroups) {
        this.messageGroups = messageGroups;
        // Rows must exist before the RecyclerView asks for view types or counts, so they are built
        // here and not only on reload.
        this.rebuildRows();
    }

    /**
     * Re-reads the groups from CacheStore rather than patching rows, then signals a full data
     * change, so no per-item change events are sent.
     */
    private void reload() {
        messageGroups = CacheStore.peekInstance().getMessagesByDate();
        rebuildRows();
        notifyDataSetChanged();
    }

    /**
     * Trace: groups {minDate: [a], d1: [b, c]} give a at row 0 (group 0, item 0), the d1 date row
     * at row 1 (group 1), b at row 2 and c at row 3. minDate's date row goes into dateRows with
     * rowIndex -1 and is never added to rows.
     */
    private void rebuildRows() {
        rows = new ArrayList<>();
        dateRows = new TreeMap<>();
        messageRows = new TreeMap<>();

        int groupIndex = 0;
        int rowIndex = 0;

        for (Map.Entry<Date, ArrayList<Message>> entry : messageGroups.entrySet()) {
            // Dates are compared with compareTo, so a key equal in time to either boundary date
            // counts as undated even if it is a different object.
            if (entry.getKey().compareTo(Utils.minDate) == 0
                    || entry.getKey().compareTo(Utils.maxDate) == 0) {
                // Undated groups get no visible date row
                final Row row = Row.dateRow(groupIndex, -1);
                // Recorded in dateRows only; no position is used, so rowIndex is not advanced.
                dateRows.put(entry.getKey(), row);

                int itemIndex = 0;
                for (Message message : entry.getValue()) {
                    final Row messageRow = Row.messageRow(message, groupIndex, itemIndex++, rowIndex++);
                    rows.add(messageRow);
                    messageRows.put(message.getId(), messageRow);
                }
            } else {
                // A visible date row uses up a position before its messages.
                final Row row = Row.dateRow(groupIndex, rowIndex++);
                rows.add(row);
                dateRows.put(entry.getKey(), row);

                int itemIndex = 0;
                for (Message message : entry.getValue()) {
                    final Row messageRow = Row.messageRow(message, groupIndex, itemIndex++, rowIndex++);
                    rows.add(messageRow);
                    messageRows.put(message.getId(), messageRow);
                }
            }

            // Incremented for undated groups too, so groupIndex always equals the group's place in
            // messageGroups, which onBindViewHolder depends on.
            groupIndex++;
        }
    }

    /**
     * Starts or cancels every animation holder created since the list was last reset.
     */
    private void dispatchAnimationState(boolean play) {
        for (ImageMessageViewHolder v : attachedAnimators) {
            if (play) {
                v.startAnimation();
            } else {
                v.cancelTimer();
            }
        }
    }

    /**
     * Synchronized together with onDetachedFromRecyclerView, since both touch attachedAnimators.
     * Every content type inflates the shared row layout and swaps its placeholder ViewStub for a
     * type-specific layout before building the holder.
     */
    @NonNull
    @Override
    public synchronized RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                                   int viewType) {
        // viewType is always an ordinal returned by getItemViewType.
        final ViewType type = ViewType.values()[viewType];
        final RecyclerView.ViewHolder returnVal;
        View stub;
        ViewStub viewStub;
        switch (type) {
            case DATE: {
                View rowView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.crisp_row_message_date, parent, false);
                returnVal = new DateViewHolder(rowView);
                break;
            }
            case MESSAGE_TEXT: {
                final View rowView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.crisp_row_message_content, parent, false);
                final ViewStub viewStub_ = rowView.findViewById(R.id.crisp_message_content_placeholder);
                viewStub_.setLayoutResource(R.layout.crisp_message_content_text);
                viewStub_.inflate();
                returnVal = new RichMessageViewHolder(rowView);
                break;
            }
            case MESSAGE_ANIMATION: {
                final View rowView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.crisp_row_message_content, parent, false);
                viewStub = rowView.findViewById(R.id.crisp_message_content_placeholder);
                // Layout params set on a ViewStub before inflate() are passed on to the view that
                // replaces it. That is why the margins and size are set first.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                layoutParams.setMargins(ImageMessageViewHolder.MARGIN_SMALL,
                        ImageMessageViewHolder.MARGIN_LARGE,
                        ImageMessageViewHolder.MARGIN_SMALL,
                        ImageMessageViewHolder.MARGIN_LARGE);
                viewStub.setLayoutParams(layoutParams);
                viewStub.setLayoutResource(R.layout.crisp_message_content_animation);
                viewStub.inflate();
                ImageMessageViewHolder holder = new ImageMessageViewHolder(rowView);
                // Tracked so that attaching or detaching the adapter can start or stop this
                // holder's animation.
                attachedAnimators.add(holder);
                returnVal = holder;
                break;
            }
            case MESSAGE_AUDIO: {
                final View rowView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.crisp_row_message_content, parent, false);
                viewStub = rowView.findViewById(R.id.crisp_message_content_placeholder);
                viewStub.setLayoutResource(R.layout.crisp_message_content_audio);
                viewStub.inflate();
                returnVal = new AudioMessageViewHolder(rowView);
                break;
            }
            case MESSAGE_FILE: {
                final View rowView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.crisp_row_message_content, parent, false);
                viewStub = rowView.findViewById(R.id.crisp_message_content_placeholder);
                viewStub.setLayoutResource(R.layout.crisp_message_content_file);
                viewStub.inflate();
                returnVal = new DownloadMessageViewHolder(rowView);
                break;
            }
            case MESSAGE_FIELD: {
                final View rowView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.crisp_row_message_content, parent, false);
                viewStub = rowView.findViewById(R.id.crisp_message_content_placeholder);
                // Widened before inflate() so the field layout fills the row instead of keeping
                // the stub's original width.
                viewStub.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                viewStub.setLayoutResource(R.layout.crisp_message_content_field);
                viewStub.inflate();
                returnVal = new TextFieldMessageViewHolder(rowView);
                break;
            }
            case MESSAGE_IMAGE: {
                final View rowView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.crisp_row_message_content, parent, false);
                viewStub = rowView.findViewById(R.id.crisp_message_content_placeholder);
                // Images get a fixed box of MAX_WIDTH by MAX_HEIGHT rather than wrap_content.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ImageMessageHolder.MAX_WIDTH,
                        ImageMessageHolder.MAX_HEIGHT
                );
                layoutParams.setMargins(ImageMessageHolder.MARGIN_SMALL,
                        ImageMessageHolder.MARGIN_GROUPED,
                        ImageMessageHolder.MARGIN_SMALL,
                        ImageMessageHolder.MARGIN_GROUPED);
                viewStub.setLayoutParams(layoutParams);
                viewStub.setLayoutResource(R.layout.crisp_message_content_image);
                viewStub.inflate();
                returnVal = new ImageMessageHolder(rowView);
                break;
            }
            case MESSAGE_IDENTITY: {
                final View rowView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.crisp_row_message_content, parent, false);
                viewStub = rowView.findViewById(R.id.crisp_message_content_placeholder);
                viewStub.setLayoutResource(R.layout.crisp_message_content_identity);
                viewStub.inflate();
                returnVal = new IdentityMessageHolder(rowView);
                break;
            }
            case MESSAGE_PICKER: {
                final View rowView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.crisp_row_message_content, parent, false);
                viewStub = rowView.findViewById(R.id.crisp_message_content_placeholder);
                viewStub.setLayoutResource(R.layout.crisp_message_content_picker);
                viewStub.inflate();
                returnVal = new PickerMessageViewHolder(rowView);
                break;
            }
            case MESSAGE_TYPING: {
                stub = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.crisp_row_message_content, parent, false);
                viewStub = stub.findViewById(R.id.crisp_message_content_placeholder);
                viewStub.setLayoutResource(R.layout.crisp_message_content_typing);
                viewStub.inflate();
                returnVal = new ComposingViewHolder(stub);
                break;
            }
            default: {
                returnVal = null;
            }
        }
        return returnVal;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        // Date holders are only created for DATE rows, so the row's groupIndex picks the date key
        // by position in the map's key order.
        if (holder instanceof DateViewHolder) {
            // Gets the date entry corresponding with messages
            Date key = (Date) messageGroups.keySet().toArray()[rows.get(position).groupIndex];
            ((DateViewHolder) holder).bindDate(key);
        } else {
            final Row row = rows.get(position);
            // TreeMap has no index access, so the entry set is copied to an array on each bind and
            // indexed by groupIndex.
            Map.Entry<Date, ArrayList<Message>> entry = (Map.Entry<Date, ArrayList<Message>>) messageGroups
                    .entrySet()
                    .toArray()[row.groupIndex];
            final Message message = entry.getValue().get(row.itemIndex);

            // Set message holder status
            final MessageHolder messageHolder = (MessageHolder) holder;
            // Every field that can differ between messages is set on each bind, because holders
            // are recycled across messages of the same view type.
            messageHolder.setOutgoing(message.isOutgoing());

            // A sender gives a user built from the message's user info, and an anonymous message
            // gets the default user. Otherwise user stays null and the delivery status is shown
            // instead of an avatar.
            User user = null;
            if (message.hasSender()) {
                user = User.fromSender(message.getUserInfo());
            } else if (message.isAnonymous()) {
                user = User.createDefault();
            }

            // Show the sender avatar, or the delivery status when there is no sender
            if (user != null) {
                messageHolder.loadAvatar(user);
                messageHolder.showStatus(message.isFailed(), message.isSending());
            } else {
                messageHolder.updateStatus(
                        !message.isMarked(),
                        message.isRead(),
                        message.isFailed(),
                        message.isSending()
                );
            }

            // Set avatar visibility
            messageHolder.setAvatarVisible(message.isLastInGroup());

            // Set message holder external margin
            messageHolder.setTopMargin(message.isFirstInGroup());

            // Click handler for failed, unanswered messages
            final User userSender = user;
            // Set on every bind so a recycled view never keeps the previous message's handler. It
            // acts only while the message is failed and unanswered.
            holder.itemView.setOnClickListener(v -> {
                if (message.isFailed() && !message.isSending()) {
                    // A message with a sender has its stored content pushed again by id; one
                    // without is resent whole.
                    if (userSender != null) {
                        CrispBus.getInstance().updateMessageContent(
                                message.getId(),
                                message.getContent()
                        );
                    } else {
                        CrispBus.getInstance().resendMessage(message);
                    }
                }
            });

            // Bind message content
            if (holder instanceof RichMessageViewHolder) {
                // Holder classes are chosen by view type, so each branch's cast matches the
                // content kind that fromMessage picked for that view type.
                final RichMessageViewHolder textViewHolder = (RichMessageViewHolder) holder;
                textViewHolder.setMessageText(((TextContent) message.getContent()).getText());
                textViewHolder.bindPreview(message.getPreview());
            } else if (holder instanceof ImageMessageViewHolder) {
                final ImageMessageViewHolder imageViewHolder = (ImageMessageViewHolder) holder;
                imageViewHolder.attachListener((AnimationContent) message.getContent());
            } else if (holder instanceof AudioMessageViewHolder) {
                ((AudioMessageViewHolder) holder)
                        .bind((AudioContent) message.getContent());
            } else if (holder instanceof TextFieldMessageViewHolder) {
                ((TextFieldMessageViewHolder) holder)
                        .bind((FieldContent) message.getContent(), message.getId());
            } else if (holder instanceof DownloadMessageViewHolder) {
                ((DownloadMessageViewHolder) holder)
                        .bind((DownloadMessageContent) message.getContent());
            } else if (holder instanceof IdentityMessageHolder) {
                ((IdentityMessageHolder) holder)
                        .bind((PickerContent) message.getContent(), message.getId());
            } else if (holder instanceof ImageMessageHolder) {
                ((ImageMessageHolder) holder)
                        .setImageUrl(((DownloadMessageContent) message.getContent()).getUrl());
                // Only image holders get a long-click listener. They are only ever bound to image
                // rows, so a recycled view never brings it to another message type.
                holder.itemView.setOnLongClickListener(v -> {
                    CrispBus.getInstance()
                            .openGallery((DownloadMessageContent) message.getContent());
                    return true;
                });
            } else if (holder instanceof PickerMessageViewHolder) {
                ((PickerMessageViewHolder) holder)
                        .bind((PickerContent) message.getContent(), message.getId());
            } else if (holder instanceof ComposingViewHolder) {
                ((ComposingViewHolder) holder).startAnimation();
            }
        }
    }

    /**
     * Counted from messageGroups rather than rows, but with the same rule, so the totals match
     * while the map is unchanged since the last rebuild. For {minDate: [a], d1: [b, c]} this gives
     * 1 + (1 + 2) = 4.
     */
    @Override
    public int getItemCount() {
        int size = 0;
        for (Map.Entry<Date, ArrayList<Message>> entry : messageGroups.entrySet()) {
            if (entry.getKey().compareTo(Utils.minDate) != 0
                    && entry.getKey().compareTo(Utils.maxDate) != 0) {
                size += 1; // Date identifier must be rendered too
            }
            size += entry.getValue().size();
        }

        return size;
    }

    @Override
    public int getItemViewType(int position) {
        // The ordinal is decoded again in onCreateViewHolder.
        return this.rows.get(position).type.ordinal();
    }

    /**
     * The message argument is not used here or in the callbacks below; each change leads to a full
     * reload from CacheStore.
     */
    public void onMessageAdded(@NonNull Message message) {
        this.reload();
    }

    public void onMessageUpdated(@NonNull Message message) {
        this.reload();
    }

    public void onMessageDeleted(@NonNull Message message) {
        this.reload();
    }

    public void onMessagesRemoved(@NonNull List<Long> fingerprints) {
        this.reload();
    }

    public void onMessageStatusChanged(@NonNull Message message) {
        this.reload();
    }

    public void onMessageChanged(@NonNull Message message) {
        this.reload();
    }

    /**
     * A pending identity selection is applied once to the holder that attaches, then dropped so it
     * is not applied again.
     */
    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof IdentityMessageHolder) {
            this.attachedIdentityHolder = (IdentityMessageHolder) holder;
            if (this.pendingIdentityType != null) {
                this.attachedIdentityHolder.selectType(this.pendingIdentityType);
                this.pendingIdentityType = null;
            }
        } else if (holder instanceof ImageMessageViewHolder) {
            ((ImageMessageViewHolder) holder).startAnimation();
        }
    }

    /**
     * Clearing the reference makes later selections wait in pendingIdentityType until an identity
     * holder attaches again.
     */
    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof IdentityMessageHolder) {
            this.attachedIdentityHolder = null;
        } else if (holder instanceof ImageMessageViewHolder) {
            ((ImageMessageViewHolder) holder).cancelTimer();
        }
    }

    // Applied at once if the identity holder is attached, otherwise kept until it attaches
    public void selectIdentityType(ChatPresence.ActionListener identityType) {
        if (this.attachedIdentityHolder != null) {
            this.attachedIdentityHolder.selectType(identityType);
        } else {
            // Only the latest pending selection is kept; a later call replaces an earlier one.
            this.pendingIdentityType = identityType;
        }
    }

    /**
     * Returns the adapter position of the identity prompt message, or -1 when no such message is
     * in the current rows. Message rows are always added to rows, so the position is valid even
     * inside an undated group.
     */
    public int getIdentityPosition() {
        final Row row = this.messageRows.get(Utils.IDENTITY_PROMPT_ID);
        return row != null ? row.rowIndex : -1;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // Restarts animations on holders created earlier when the adapter is attached again.
        this.dispatchAnimationState(true);
    }

    @Override
    public synchronized void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        this.dispatchAnimationState(false);
        // A new list drops every tracked holder, so only holders created after this point are
        // tracked.
        this.attachedAnimators = new ArrayList<>();
    }

}

/*
 * Keeps a chat widget's state in a disk LRU cache under the app cache directory, so that it
 * survives restarts: site settings, the joined session, the last operator, the message list, the
 * IDs of messages still waiting to be sent, and one file upload. Each value is stored under its
 * own key as a Java-serialized object, and is loaded lazily into a field that then serves later
 * reads. Every change is written to disk first, and the fields are updated only after the write
 * succeeds. The message list and the pending list are each held as two parallel lists (IDs and
 * objects) whose indexes must stay aligned. Public methods are synchronized on the single
 * instance, and the private helpers assume the caller already holds that lock.
 */
package im.crisp.client.internal.cache;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jakewharton.disklrucache.DiskLruCache;

import im.crisp.client.internal.content.DownloadMessageContent;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model.User;
import im.crisp.client.internal.model.UserInfo;
import im.crisp.client.internal.model2.JoinedSession;
import im.crisp.client.internal.model2.WebsiteSettings;
import im.crisp.client.internal.payload.FileUpload;
import im.crisp.client.internal.socket.CrispBus;
import im.crisp.client.internal.util.DateUtils;
import im.crisp.client.internal.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.TreeMap;

public final class CacheStore {
  /**
   * Single shared instance, created by the first getInstance call.
   */
  private static CacheStore instance;

  private static final String CACHE_DIR = "/im.crisp.client/cache/data";
  private static final String SETTINGS_KEY = "settings";
  private static final String SESSION_KEY = "session";
  private static final String OPERATOR_KEY = "operator";
  private static final String MESSAGES_KEY = "messages";
  private static final String MESSAGES_PENDING_KEY = "messages_pending";
  private static final String MESSAGE_KEY_PREFIX = "message_";
  private static final String UPLOAD_KEY_PREFIX = "upload_";

  /**
   * Upper bound in bytes, 5 * 1024 * 1024 = 5,242,880; DiskLruCache evicts least recently used
   * entries once the total size passes it.
   */
  private static final int MAX_CACHE_SIZE = 5 * 1024 * 1024;
  /**
   * DiskLruCache discards all stored entries when it is opened with a version that differs from
   * the stored one, so changing this drops the whole cache.
   */
  private static final int CACHE_VERSION = 2;

  /**
   * Each entry holds exactly one value (index 0), as set by the value count of 1 passed to open.
   */
  private DiskLruCache diskCache;

  /**
   * A null in this field, in session or in operator means either not loaded yet or absent on disk,
   * so an absent entry is looked up again on each get.
   */
  private WebsiteSettings settings;
  private JoinedSession session;
  private User operator;
  /**
   * messageIds and messages are parallel, sorted by timestamp: messages.get(i) is the message
   * whose ID is messageIds.get(i), and lookups by ID rely on that.
   */
  private ArrayList<Long> messageIds;
  private ArrayList<Message> messages;
  /**
   * Parallel like messageIds/messages; these are messages with no sender that are not anonymous,
   * in the order they were added.
   */
  private ArrayList<Long> pendingMessageIds;
  private ArrayList<Message> pendingMessages;
  /**
   * ID of the single upload in progress, or null; it is only kept in memory, so a new instance
   * starts with none.
   */
  private String uploadKey = null;

  /**
   * Opens the cache and warms the in-memory fields; if opening fails, the exception is printed and
   * diskCache stays unset.
   */
  private CacheStore(@NonNull Context context) {
    File cacheDir = context.getCacheDir();
    try {
      String cacheDirPath = cacheDir.getCanonicalPath();
      File diskCacheDir = new File(cacheDirPath + CACHE_DIR);
      this.diskCache = DiskLruCache.open(diskCacheDir, CacheStore.CACHE_VERSION, 1, MAX_CACHE_SIZE);
      // Load cached objects and drop any leftover upload
      this.getSettings();
      this.getSession();
      this.getOperator();
      // Must come after the cache is open; it also loads messages and pending messages, which
      // depend on the ID list being loaded first.
      this.getMessageIds();
      this.clearUpload();
    } catch (IOException exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Creates the instance on first use only; later calls ignore their context and return the same
   * object.
   */
  @NonNull
  public static CacheStore getInstance(@NonNull Context context) {
    if (instance == null) {
      instance = new CacheStore(context);
    }
    return instance;
  }

  /**
   * Never creates an instance; it returns the one built by an earlier getInstance call.
   */
  @NonNull
  public static CacheStore peekInstance() {
    return instance;
  }

  /**
   * edit returns null while another edit of the same key is open, which is reported as false; only
   * the disk entry is written here, and callers update the operator field.
   */
  private boolean saveOperator(@NonNull User operator) {
    try {
      DiskLruCache.Editor editor = this.diskCache.edit(CacheStore.OPERATOR_KEY);
      if (editor == null) return false;
      ObjectOutputStream objectWriteStream =
        new ObjectOutputStream(editor.newOutputStream(0));
      objectWriteStream.writeObject(operator);
      objectWriteStream.close();
      editor.commit();
      return true;
    } catch (IOException exception) {
      exception.printStackTrace();
      return false;
    }
  }

  /**
   * Compares against the cached operator (loading it if needed), so an unchanged operator is not
   * written again.
   */
  private boolean isCurrentOperator(@NonNull User operator) {
    User currentOperator = this.getOperator();
    return currentOperator != null && currentOperator.equals(operator);
  }

  /**
   * A null field counts as nothing to clear; the field is reset only when the disk entry was
   * actually removed.
   */
  private boolean clearOperator() {
    if (this.operator == null) return true;
    try {
      if (this.diskCache.remove(CacheStore.OPERATOR_KEY)) {
        this.operator = null;
        return true;
      }
    } catch (IOException exception) {
      exception.printStackTrace();
    }
    return false;
  }

  /**
   * Builds and saves a changed copy, leaving messageIds untouched, so the caller must apply the
   * same insert in memory after a true result.
   */
  private boolean insertMessageId(long messageId, int position) {
    ArrayList<Long> newMessageIds = new ArrayList<>(this.messageIds);
    newMessageIds.add(position, messageId);
    return this.saveMessageIds(newMessageIds);
  }

  private boolean removeMessageId(long messageId) {
    ArrayList<Long> newMessageIds = new ArrayList<>(this.messageIds);
    // Passing a long boxes it to Long, so remove(Object) is chosen and the value is removed, not
    // the element at that index.
    newMessageIds.remove(messageId);
    return this.saveMessageIds(newMessageIds);
  }

  /**
   * Writes the whole list as one serialized object, replacing the earlier one under the messages
   * key.
   */
  private boolean saveMessageIds(@NonNull ArrayList<Long> messageIds) {
    try {
      DiskLruCache.Editor editor = this.diskCache.edit(CacheStore.MESSAGES_KEY);
      if (editor == null) return false;
      ObjectOutputStream objectWriteStream =
        new ObjectOutputStream(editor.newOutputStream(0));
      objectWriteStream.writeObject(messageIds);
      objectWriteStream.close();
      editor.commit();
      return true;
    } catch (IOException exception) {
      exception.printStackTrace();
      return false;
    }
  }

  @NonNull
  private ArrayList<Long> getMessageIds() {
    // Loads IDs, then message objects by those IDs, then pending IDs, which are resolved against
    // the now loaded messages, so this order cannot change.
    if (this.messageIds == null) {
      try (DiskLruCache.Snapshot snapshot = this.diskCache.get(CacheStore.MESSAGES_KEY)) {
        if (snapshot == null) {
          this.messageIds = new ArrayList<>(0);
        } else {
          ObjectInputStream objectReadStream =
            new ObjectInputStream(snapshot.getInputStream(0));
          // A missing entry, or one that cannot be read, gives an empty list instead of an
          // exception.
          this.messageIds = new ArrayList<>((List<Long>) objectReadStream.readObject());
        }
      } catch (IOException | ClassNotFoundException exception) {
        exception.printStackTrace();
        this.messageIds = new ArrayList<>(0);
      }
      // Load message objects and pending IDs
      this.getMessages();
      this.getPendingIds();
    }
    return this.messageIds;
  }

  private boolean clearMessageIds() {
    // An empty in-memory list is treated as already cleared, without touching the disk.
    if (this.messageIds.isEmpty()) return true;
    try {
      if (this.diskCache.remove(CacheStore.MESSAGES_KEY)) {
        this.messageIds = new ArrayList<>(0);
        return true;
      }
    } catch (IOException exception) {
      exception.printStackTrace();
    }
    return false;
  }

  /**
   * Returns false for an ID that is already pending, which updateMessage relies on to avoid adding
   * the same message twice to the pending lists.
   */
  private boolean addPendingId(long messageId) {
    ArrayList<Long> newPendingMessageIds = new ArrayList<>(this.pendingMessageIds);
    if (newPendingMessageIds.contains(messageId)) return false;
    newPendingMessageIds.add(messageId);
    return this.savePendingIds(newPendingMessageIds);
  }

  /**
   * Boxing selects remove(Object), so the ID value is removed; a missing ID leaves the copy
   * unchanged, and the list is still saved.
   */
  private boolean removePendingId(long messageId) {
    ArrayList<Long> newPendingMessageIds = new ArrayList<>(this.pendingMessageIds);
    newPendingMessageIds.remove(messageId);
    return this.savePendingIds(newPendingMessageIds);
  }

  private boolean savePendingIds(@NonNull ArrayList<Long> pendingMessageIds) {
    try {
      DiskLruCache.Editor editor = this.diskCache.edit(CacheStore.MESSAGES_PENDING_KEY);
      if (editor == null) return false;
      ObjectOutputStream objectWriteStream =
        new ObjectOutputStream(editor.newOutputStream(0));
      objectWriteStream.writeObject(pendingMessageIds);
      objectWriteStream.close();
      editor.commit();
      return true;
    } catch (IOException exception) {
      exception.printStackTrace();
      return false;
    }
  }

  @NonNull
  private ArrayList<Long> getPendingIds() {
    if (this.pendingMessageIds == null) {
      // Reading the pending list from disk; an unreadable entry is treated as empty, like a
      // missing one.
      try (DiskLruCache.Snapshot snapshot = this.diskCache.get(CacheStore.MESSAGES_PENDING_KEY)) {
        if (snapshot == null) {
          this.pendingMessageIds = new ArrayList<>(0);
        } else {
          ObjectInputStream objectReadStream =
            new ObjectInputStream(snapshot.getInputStream(0));
          this.pendingMessageIds = new ArrayList<>((List<Long>) objectReadStream.readObject());
        }
      } catch (IOException | ClassNotFoundException exception) {
        exception.printStackTrace();
        this.pendingMessageIds = new ArrayList<>(0);
      }
      // Pre-load messages from pending-only list
      this.getPendingMessages();
    }
    return this.pendingMessageIds;
  }

  private boolean clearPendingIds() {
    // Same rule as clearMessageIds: nothing in memory means nothing is removed from disk.
    if (this.pendingMessageIds.isEmpty()) return true;
    try {
      if (this.diskCache.remove(CacheStore.MESSAGES_PENDING_KEY)) {
        this.pendingMessageIds = new ArrayList<>(0);
        return true;
      }
    } catch (IOException exception) {
      exception.printStackTrace();
    }
    return false;
  }

  private boolean saveMessage(@NonNull Message message) {
    try {
      // Each message is stored under the prefix plus its numeric ID, so a message saved again with
      // the same ID replaces the earlier entry.
      DiskLruCache.Editor editor = this.diskCache.edit(CacheStore.MESSAGE_KEY_PREFIX + message.getId());
      if (editor == null) return false;
      ObjectOutputStream objectWriteStream =
        new ObjectOutputStream(editor.newOutputStream(0));
      objectWriteStream.writeObject(message);
      objectWriteStream.close();
      editor.commit();
      return true;
    } catch (IOException exception) {
      exception.printStackTrace();
      return false;
    }
  }

  /**
   * The result of remove is returned, but callers in this class ignore it.
   */
  private boolean deleteMessage(long messageId) {
    try {
      return this.diskCache.remove(CacheStore.MESSAGE_KEY_PREFIX + messageId);
    } catch (IOException exception) {
      exception.printStackTrace();
    }
    return false;
  }

  @Nullable
  private Message getCachedMessage(long messageId) {
    // Looks up the index in messageIds and reads the same index of messages; this depends on the
    // two lists staying aligned.
    if (!this.containsMessageId(messageId)) return null;
    int index = this.messageIds.indexOf(messageId);
    return this.messages.get(index);
  }

  @Nullable
  private Message loadMessage(long messageId) {
    // Always reads from disk and returns a new deserialized object; null on a missing or
    // unreadable entry.
    try (DiskLruCache.Snapshot snapshot = this.diskCache.get(CacheStore.MESSAGE_KEY_PREFIX + messageId)) {
      if (snapshot == null) return null;
      ObjectInputStream objectReadStream =
        new ObjectInputStream(snapshot.getInputStream(0));
      return (Message) objectReadStream.readObject();
    } catch (IOException | ClassNotFoundException exception) {
      exception.printStackTrace();
    }
    return null;
  }

  private boolean clearMessages() {
    // Returns true only when both in-memory lists are already empty.
    if (this.messages.isEmpty() && this.pendingMessages.isEmpty()) return true;

    // Copies are taken first because clearMessageIds and clearPendingIds replace the fields, and
    // the IDs are still needed to delete each message entry.
    ArrayList<Long> messageIds = new ArrayList<>(this.messageIds);
    ArrayList<Long> pendingMessageIds = new ArrayList<>(this.pendingMessageIds);
    // Short-circuit: the pending IDs are only cleared if the main ID list was removed, and message
    // entries are deleted only if both were removed.
    boolean success = this.clearMessageIds() && this.clearPendingIds();

    if (success) {
      // Delete cached message data
      this.messages = new ArrayList<>(0);
      for (Long messageId : messageIds) {
        this.deleteMessage(messageId);
      }
      this.pendingMessages = new ArrayList<>(0);
      // A pending message is also in the main list under the same key, so its second delete finds
      // nothing; every delete result is ignored.
      for (Long messageId : pendingMessageIds) {
        this.deleteMessage(messageId);
      }
    }

    return success;
  }

  private boolean saveUpload(@NonNull FileUpload upload) {
    try {
      // The entry key uses the upload's own ID, which startUpload then keeps in uploadKey to find
      // it again.
      DiskLruCache.Editor editor = this.diskCache.edit(CacheStore.UPLOAD_KEY_PREFIX + upload.getId());
      if (editor == null) return false;
      ObjectOutputStream objectWriteStream =
        new ObjectOutputStream(editor.newOutputStream(0));
      objectWriteStream.writeObject(upload);
      objectWriteStream.close();
      editor.commit();
      return true;
    } catch (IOException exception) {
      exception.printStackTrace();
      return false;
    }
  }

  public synchronized boolean saveSettings(WebsiteSettings settings) {
    try {
      DiskLruCache.Editor editor = this.diskCache.edit(CacheStore.SETTINGS_KEY);
      if (editor == null) return false;
      ObjectOutputStream objectWriteStream =
        new ObjectOutputStream(editor.newOutputStream(0));
      objectWriteStream.writeObject(settings);
      objectWriteStream.close();
      editor.commit();
      // The field is replaced only after the commit, so a failed write leaves the earlier settings
      // in memory.
      this.settings = settings;
      return true;
    } catch (IOException exception) {
      exception.printStackTrace();
    }
    return false;
  }

  @Nullable
  public synchronized WebsiteSettings getSettings() {
    if (this.settings == null) {
      try (DiskLruCache.Snapshot snapshot = this.diskCache.get(CacheStore.SETTINGS_KEY)) {
        if (snapshot == null) {
          this.settings = null;
        } else {
          ObjectInputStream objectReadStream =
            new ObjectInputStream(snapshot.getInputStream(0));
          // Cached in the field, so later calls return this same object without reading the disk
          // again.
          this.settings = (WebsiteSettings) objectReadStream.readObject();
        }
      } catch (IOException | ClassNotFoundException exception) {
        exception.printStackTrace();
        this.settings = null;
      }
    }
    return this.settings;
  }

  public synchronized boolean saveSession(@NonNull JoinedSession session) {
    try {
      DiskLruCache.Editor editor = this.diskCache.edit(CacheStore.SESSION_KEY);
      if (editor == null) return false;
      ObjectOutputStream objectWriteStream =
        new ObjectOutputStream(editor.newOutputStream(0));
      objectWriteStream.writeObject(session);
      objectWriteStream.close();
      editor.commit();
      // Set after a successful commit only, as with saveSettings.
      this.session = session;
      return true;
    } catch (IOException exception) {
      exception.printStackTrace();
    }
    return false;
  }

  @Nullable
  public synchronized JoinedSession getSession() {
    if (this.session == null) {
      try (DiskLruCache.Snapshot snapshot = this.diskCache.get(CacheStore.SESSION_KEY)) {
        if (snapshot == null) {
          this.session = null;
        } else {
          ObjectInputStream objectReadStream =
            new ObjectInputStream(snapshot.getInputStream(0));
          this.session = (JoinedSession) objectReadStream.readObject();
        }
      } catch (IOException | ClassNotFoundException exception) {
        exception.printStackTrace();
        this.session = null;
      }
    }
    return this.session;
  }

  public synchronized boolean clearSession() {
    // A missing session counts as already cleared, and in that case messages, operator and upload
    // are left as they are.
    if (this.session == null) return true;
    try {
      // Steps run in order and stop at the first failure; steps that already succeeded are not
      // undone, so a false result can leave a partly cleared cache.
      if (this.clearMessages()
        && this.clearOperator()
        && this.clearUpload()
        && this.diskCache.remove(CacheStore.SESSION_KEY)) {
        this.session = null;
        return true;
      }
    } catch (IOException exception) {
      exception.printStackTrace();
    }
    return false;
  }

  @Nullable
  public synchronized User getOperator() {
    // Lazily loaded like settings; addMessage also replaces this field after it saves a new
    // operator.
    if (this.operator == null) {
      try (DiskLruCache.Snapshot snapshot = this.diskCache.get(CacheStore.OPERATOR_KEY)) {
        if (snapshot == null) {
          this.operator = null;
        } else {
          ObjectInputStream objectReadStream =
            new ObjectInputStream(snapshot.getInputStream(0));
          this.operator = (User) objectReadStream.readObject();
        }
      } catch (IOException | ClassNotFoundException exception) {
        exception.printStackTrace();
        this.operator = null;
      }
    }
    return this.operator;
  }

  public synchronized boolean addMessage(@NonNull Message message) {
    long messageId = message.getId();
    // A duplicate ID is rejected before any write.
    if (this.containsMessageId(messageId)) return false;

    // Sorting happens on a copy, so the in-memory list is unchanged unless every disk write below
    // succeeds.
    ArrayList<Message> newMessages = new ArrayList<>(this.messages);
    newMessages.add(message);

    // Sort all messages by date
    Collections.sort(newMessages, (message1, message2) -> {
      // Comparing the sign of the difference, not casting it to int, keeps large gaps from
      // overflowing; Collections.sort is stable, so a new message with the same timestamp as
      // existing ones lands after them.
      long difference = message1.getTimestamp().getTime() - message2.getTimestamp().getTime();
      return difference < 0L ? -1 : (difference == 0L ? 0 : 1);
    });

    // Index of the new message in the sorted copy; the same index is used to insert its ID on disk
    // and into both in-memory lists.
    int messageIndex = newMessages.indexOf(message);

    UserInfo userInfo = message.getUserInfo();
    boolean hasSender = message.hasSender();
    boolean isAnonymous = message.isAnonymous();
    // Only a message from an operator gives one. Others leave the cached operator alone.
    User messageOperator = hasSender ? User.fromSender(userInfo) : null;

    // Define message position and update previous message if needed
    Message prevMessage = null;
    boolean hasUpdatedPrevMessage = false;
    // The typing placeholder is placed in the list but does not change first/last grouping.
    if (message.getId() != Utils.TYPING_ID) {
      String messageUserId = userInfo != null ? userInfo.getUserId() : null;
      // Example: the sorted list is A(user "u1"), B(user "u1") and the new C from "u1" sorts last,
      // so prevMessage is B; B becomes not last and is saved, and C does not get first. If C came
      // from "u2", C is marked first and B is left as it is.
      prevMessage = messageIndex > 0 ? newMessages.get(messageIndex - 1) : null;
      UserInfo prevUserInfo = prevMessage != null ? prevMessage.getUserInfo() : null;
      String prevMessageUserId = prevUserInfo != null ? prevUserInfo.getUserId() : null;

      // Same sender, so the previous message is no longer the last one
      if (prevMessage != null
        && (
          (messageUserId == null && prevMessageUserId == null)
            || (messageUserId != null && messageUserId.equals(prevMessageUserId))
            || (prevMessageUserId != null && prevMessageUserId.equals(messageUserId))
        )
      ) {
        prevMessage.setLast(false);
        // The previous message is written before the new one is saved, so this change stays on
        // disk even if addMessage later returns false.
        hasUpdatedPrevMessage = this.replaceMessage(prevMessage, false);
      } else {
        message.setFirst(true);
      }
    }

    // Disk steps in order: the message entry, then the operator (unless the message is anonymous
    // or has no sender, or the operator is unchanged), then its ID at messageIndex, then a pending
    // ID for a message with no sender that is not anonymous. Memory is updated only after all of
    // them succeed.
    if (this.saveMessage(message)
      && (
        // No operator to cache
        isAnonymous
          || !hasSender
          // Or cache & update message operator
          || (
            messageOperator != null
              && (
                this.isCurrentOperator(messageOperator)
                  || this.saveOperator(messageOperator)
              )
          )
      )
      && this.insertMessageId(messageId, messageIndex)
      && (hasSender || isAnonymous || this.addPendingId(messageId))) {
        // Mirrors insertMessageId in memory, so messageIds and messages stay aligned at the same
        // index.
        this.messageIds.add(messageIndex, messageId);
        if (!hasSender && !isAnonymous) {
          // Appending to both pending lists together keeps their indexes aligned.
          this.pendingMessageIds.add(messageId);
          this.pendingMessages.add(message);
        }
        this.messages.add(messageIndex, message);
        // Notify about the updated previous message
        if (hasUpdatedPrevMessage) CrispBus.getInstance().refreshMessage(prevMessage);
        // Update loaded operator
        if (messageOperator != null) this.operator = messageOperator;
        return true;
    }
    return false;
  }

  /**
   * beforeExists makes an unknown ID a failure; otherwise the ID must still be in messageIds for
   * the replace branch below.
   */
  public synchronized boolean updateMessage(@NonNull Message message, boolean beforeExists, boolean isPending) {
    long messageId = message.getId();
    if (beforeExists && !this.containsMessageId(messageId)) return false;
    if (this.saveMessage(message)) {
      // A new pending ID is appended to both pending lists, and the main list is not changed; if
      // the ID is already pending (addPendingId false), the message replaces the entry at its
      // index in messages instead.
      if (isPending && this.addPendingId(messageId)) {
        this.pendingMessageIds.add(messageId);
        this.pendingMessages.add(message);
      } else {
        int index = this.messageIds.indexOf(messageId);
        this.messages.set(index, message);
      }
      return true;
    }
    return false;
  }

  /**
   * Saves the message under its ID and puts it at the same index in messages; without
   * beforeExists, the ID must still be in messageIds.
   */
  public synchronized boolean replaceMessage(@NonNull Message message, boolean beforeExists) {
    long messageId = message.getId();
    if (beforeExists && !this.containsMessageId(messageId)) return false;
    if (this.saveMessage(message)) {
      int index = this.messageIds.indexOf(messageId);
      this.messages.set(index, message);
      return true;
    }
    return false;
  }

  @Nullable
  public synchronized Message releaseMessage(@NonNull Message message, boolean touchPending) {
    long messageId = message.getId();

    // This is the object held in messages, so the flag changes below apply in memory even when the
    // save then fails.
    Message currentMessage = this.getMessage(messageId);
    if (currentMessage == null) return null;

    currentMessage.setSending(false);
    // Example: touchPending true gives sending=false, failed=false and drops the pending ID; false
    // gives failed=true and leaves the message pending.
    currentMessage.setFailed(!touchPending);

    if (!this.replaceMessage(currentMessage, false)
      || (touchPending && !this.removePendingId(messageId))) {
      return null;
    }

    if (touchPending) {
      // Looked up after the disk removal; the same index is removed from both pending lists to
      // keep them aligned.
      int index = this.pendingMessageIds.indexOf(messageId);
      if (index > -1) {
        this.pendingMessageIds.remove(index);
        this.pendingMessages.remove(index);
      }
    }

    return currentMessage;
  }

  /**
   * Each ID is handled on its own; unknown IDs are skipped, and a failed save makes the result
   * false but does not stop the loop.
   */
  public synchronized boolean markMessagesRead(@NonNull List<Long> messageIds) {
    boolean success = true;
    for (Long messageId : messageIds) {
      Message currentMessage = this.getCachedMessage(messageId);
      if (currentMessage != null) {
        boolean isOutgoing = currentMessage.isOutgoing();
        currentMessage.setRead(true);
        // Only an outgoing message keeps the marked flag once read.
        currentMessage.setMarked(isOutgoing);
        if (!this.replaceMessage(currentMessage, false)) {
          success = false;
          continue;
        }
        // Unmark the preceding outgoing messages
        if (isOutgoing) {
          int currentMessageIndex = this.messageIds.indexOf(messageId);
          // Earlier messages are walked newest first. Example: [in, out1 marked, out2 marked,
          // out3], marking out3 read leaves out3 marked, unmarks out2 and out1, and stops at "in",
          // so only the latest read message in an outgoing run stays marked.
          List<Message> prevMessages = new ArrayList<>(this.messages.subList(0, currentMessageIndex));
          Collections.reverse(prevMessages);
          ArrayList<Message> outgoingMessages = new ArrayList<>(0);
          for (Message prevMessage : prevMessages) {
            // Check if outgoing, stop on first non-outgoing
            if (!prevMessage.isOutgoing()) break;
            if (prevMessage.isMarked()) {
              prevMessage.setMarked(false);
              outgoingMessages.add(prevMessage);
            }
          }
          for (Message outgoingMessage : outgoingMessages) {
            // A failed save here only skips the refresh; it does not change the returned result.
            if (this.replaceMessage(outgoingMessage, false)) {
              CrispBus.getInstance().refreshMessage(outgoingMessage);
            }
          }
        }
      }
    }
    return success;
  }

  public synchronized boolean containsMessageId(long messageId) {
    // The long is boxed, so contains compares Long values with equals.
    return this.messageIds.contains(messageId);
  }

  @Nullable
  public synchronized Message getMessage(long messageId) {
    return this.getCachedMessage(messageId);
  }

  @NonNull
  public synchronized ArrayList<Message> getMessages() {
    // Lazy load: each ID is read from its own entry; IDs whose entry is missing or unreadable are
    // removed from messageIds in memory only, so the two lists stay aligned.
    if (this.messages == null) {
      this.messages = new ArrayList<>(this.messageIds.size());
      ListIterator<Long> iterator = this.messageIds.listIterator();
      while (iterator.hasNext()) {
        Message message = this.loadMessage(iterator.next());
        if (message != null) {
          this.messages.add(message);
        } else {
          iterator.remove();
        }
      }
    }
    return this.messages;
  }

  @NonNull
  public synchronized List<Message> getMessagesByIds(@NonNull List<Long> messageIds) {
    // Keeps the order of the requested IDs and skips any that are not cached; the result holds the
    // cached objects themselves.
    ArrayList<Message> messages = new ArrayList<>(messageIds.size());
    for (Long messageId : messageIds) {
      Message message = this.getCachedMessage(messageId);
      if (message != null) {
        messages.add(message);
      }
    }
    return messages;
  }

  @NonNull
  public ArrayList<DownloadMessageContent> getImages() {
    // Not synchronized itself, so it iterates over a copy of the list returned by the synchronized
    // getMessages.
    List<Message> messages = new ArrayList<>(this.getMessages());
    ArrayList<DownloadMessageContent> events = new ArrayList<>(messages.size());
    for (Message message : messages) {
      if (message.hasDownloadContent()) {
        events.add((DownloadMessageContent) message.getContent());
      }
    }
    return events;
  }

  @NonNull
  public synchronized ArrayList<Message> getPendingMessages() {
    // Pending messages come from the already loaded main list, not from disk; a pending ID with no
    // message there is dropped from the in-memory pending list only.
    if (this.pendingMessages == null) {
      this.pendingMessages = new ArrayList<>(this.pendingMessageIds.size());
      ListIterator<Long> iterator = this.pendingMessageIds.listIterator();
      while (iterator.hasNext()) {
        Message message = this.getCachedMessage(iterator.next());
        if (message != null) {
          this.pendingMessages.add(message);
        } else {
          iterator.remove();
        }
      }
    }
    return this.pendingMessages;
  }

  @NonNull
  public TreeMap<Date, ArrayList<Message>> getMessagesByDate() {
    // Groups runs of consecutive messages that fall on the same day, and keys each group by the
    // timestamp of its first message; this depends on messages being sorted by time.
    TreeMap<Date, ArrayList<Message>> groupedMessages = new TreeMap<>();
    Date prevDate = null;
    ArrayList<Message> newDateMessages = null;
    ArrayList<Message> cachedMessages = new ArrayList<>(this.getMessages());
    // Example: timestamps Mon 09:00, Mon 18:00, Tue 08:00 give two entries, Mon 09:00 → two
    // messages and Tue 08:00 → one.
    for (Message cachedMessage : cachedMessages) {
      Date date = cachedMessage.getTimestamp();
      if (prevDate == null) {
        newDateMessages =
          new ArrayList<>(Collections.singletonList(cachedMessage));
        prevDate = date;
      } else if (DateUtils.isSameDay(prevDate, date)) {
        newDateMessages.add(cachedMessage);
      } else {
        groupedMessages.put(prevDate, newDateMessages);
        newDateMessages =
          new ArrayList<>(Collections.singletonList(cachedMessage));
        prevDate = date;
      }
    }
    // The last group is only stored here, since a group is put only when a new day starts; it is
    // skipped if an equal Date key is already in the map.
    if (prevDate != null && !groupedMessages.containsKey(prevDate)) {
      groupedMessages.put(prevDate, newDateMessages);
    }
    return groupedMessages;
  }

  public synchronized boolean removeMessage(long messageId) {
    if (!this.containsMessageId(messageId)) return false;
    // The ID list on disk is updated first; the message's own entry is then deleted without
    // checking the result.
    if (this.removeMessageId(messageId)) {
      this.deleteMessage(messageId);
      int index = this.messageIds.indexOf(messageId);
      // Removes the same index from both lists; the pending lists are left unchanged.
      if (index > -1) {
        this.messageIds.remove(index);
        this.messages.remove(index);
      }
      return true;
    }
    return false;
  }

  public synchronized boolean hasOutgoingMessages() {
    // Works on a copy, so a concurrent change to the field cannot disturb the loop.
    List<Message> messages = new ArrayList<>(this.messages);
    for (Message message : messages) {
      if (message.isOutgoing()) return true;
    }
    return false;
  }

  public synchronized boolean containsPendingId(long messageId) {
    return this.pendingMessageIds.contains(messageId);
  }

  public synchronized boolean startUpload(@NonNull FileUpload fileUpload) {
    // Only one upload at a time: a second start fails until clearUpload runs or getUpload finds
    // the entry gone.
    if (this.uploadKey != null) return false;

    if (this.saveUpload(fileUpload)) {
      this.uploadKey = fileUpload.getId();
      return true;
    }

    return false;
  }

  /**
   * The URL is set on a freshly read copy from disk and saved again, which is why getUpload has to
   * return a stored upload with the same ID.
   */
  public synchronized boolean updateUploadUrl(@NonNull FileUpload fileUpload, @NonNull URL url) {
    FileUpload currentFileUpload = this.getUpload();
    if (currentFileUpload == null || !fileUpload.getId().equals(currentFileUpload.getId())) return false;

    currentFileUpload.setUrl(url);

    return this.saveUpload(currentFileUpload);
  }

  @Nullable
  public synchronized FileUpload getUpload() {
    // Reads the disk on each call, so each call returns a new object.
    if (this.uploadKey == null) return null;

    try (DiskLruCache.Snapshot snapshot = this.diskCache.get(CacheStore.UPLOAD_KEY_PREFIX + this.uploadKey)) {
      if (snapshot == null) {
        // A missing or unreadable entry also forgets uploadKey, so startUpload can begin a new
        // upload.
        this.uploadKey = null;
      } else {
        ObjectInputStream objectReadStream =
          new ObjectInputStream(snapshot.getInputStream(0));
        return (FileUpload) objectReadStream.readObject();
      }
    } catch (IOException | ClassNotFoundException exception) {
      exception.printStackTrace();
      this.uploadKey = null;
    }

    return null;
  }

  public synchronized boolean clearUpload() {
    // With no known upload there is nothing to remove; uploadKey is cleared only when the disk
    // removal succeeds.
    if (this.uploadKey == null) return true;
    try {
      if (this.diskCache.remove(CacheStore.UPLOAD_KEY_PREFIX + this.uploadKey)) {
        this.uploadKey = null;
        return true;
      }
    } catch (IOException exception) {
      exception.printStackTrace();
    }
    return false;
  }
}

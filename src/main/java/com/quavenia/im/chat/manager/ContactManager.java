/*
 * Keeps the locally stored contacts and blacklist in step with the XMPP roster and a server
 * privacy list, and turns roster and presence events into JXContactListener callbacks. Only roster
 * entries whose subscription type is both or from are treated as contacts; each one is mirrored in
 * contactCache (keyed by bare username) and in the contact DAO, and stale contacts can also lose
 * their conversation. onRosterLoaded stores the roster and marks it loaded, runs the full contact
 * sync once, then the blacklist sync, then tells listeners. The roster callbacks apply later
 * changes in the same way. Two stanza listeners handle subscription presences and a chat message
 * carrying an extension, and they share unsubscribingJids so that an expected unsubscribe does not
 * produce a refusal callback.
 */
package com.quavenia.im.chat.manager;

import android.text.TextUtils;

import com.quavenia.im.callback.JXContactListener;
import com.quavenia.im.chat.common.config.SettingsCache;
import com.quavenia.im.chat.common.entity.Blacklist;
import com.quavenia.im.chat.common.entity.Contact;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.cache.ExpiringCache;
import com.quavenia.im.util.log.JXLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PresenceTypeFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.RosterLoadedListener;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smackx.privacy.PrivacyList;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.jxmpp.util.XmppStringUtils;

/**
 * Lazily created singleton that is both the roster change listener and the roster loaded listener,
 * so one object sees the initial load and every later change.
 */
final class ContactManager implements RosterListener, RosterLoadedListener {
    private static ContactManager instance;
    private final String logTag = "JXContactManager";
    private Roster roster;
    private XMPPConnection connection;
    private ExpiringCache<String, Contact> contactCache;
    /**
     * A copy-on-write list lets callbacks iterate over listeners while other threads add or remove
     * them, without a ConcurrentModificationException.
     */
    private List<JXContactListener> listeners = new CopyOnWriteArrayList<>();
    private List<String> pendingEntries = new ArrayList<>();
    /**
     * Matched by exact string equality. Unsubscribe presences and contacts dropped in entriesAdded
     * both add bare usernames.
     */
    private List<String> unsubscribingJids = new ArrayList<>();
    private boolean rosterSynced = false;
    /**
     * Set only by onRosterLoaded. syncContacts refuses to run until it is true, and once it is
     * true entriesAdded does nothing.
     */
    private boolean rosterLoaded = false;
    /**
     * Set to true by entriesAdded and by a successful sync in onRosterLoaded, so the full sync in
     * onRosterLoaded runs at most once after it succeeds.
     */
    private boolean contactsInitialized = false;

    /**
     * Private so that getInstance is the only way to obtain the manager.
     */
    private ContactManager() {
    }

    /**
     * Returns the singleton instance of <tt>JXContactManager</tt>.
     *
     * @return the singleton instance of <tt>JXContactManager</tt>.
     */
    public synchronized static ContactManager getInstance() {
        // The method is synchronized, so two threads calling at the same time still share one
        // instance.
        if (instance == null) {
            instance = new ContactManager();
        }
        return instance;
    }

    /**
     * Returns the user's name stripped of the server name.
     *
     * @return username
     */
    static String getUsername(String jid) {
        return JIDUtil.getUsernameFromJid(jid);
    }

    /**
     * Formats names of contacts.
     *
     * @return contact name list.
     */
    private List<String> getContactNames(Collection<String> addressList) {
        // Returns display names only for addresses whose roster entry is both or from; unknown
        // addresses and other types are skipped, so the result can be shorter than the input or
        // empty.
        RosterEntry entry;
        List<String> addressnames = new ArrayList<>();
        for (String address : addressList) {
            entry = roster.getEntry(address);
            if (entry != null &&
                    (entry.getType() == RosterPacket.ItemType.both ||
                            entry.getType() == RosterPacket.ItemType.from)) {
                String name = entry.getName();
                // An entry with an empty or null name falls back to the username taken from the
                // address, the same fallback used for contact nicknames elsewhere.
                addressnames.add(TextUtils.isEmpty(name) ? getUsername(address) : name);
            }
        }
        return addressnames;
    }

    /**
     * Synchronizes the locally stored contacts with the roster entries.
     *
     * @throws JXException when the roster is not loaded yet, the connection is not usable or the
     *         sync fails.
     */
    private synchronized List<Contact> syncContacts() throws JXException {
        // The roster must be loaded first, because roster.getEntries below relies on it.
        if (!rosterLoaded) {
            throw new JXException("contacts is not load completed!");
        }
        // Throws before anything is read or written when a connection is set but not connected or
        // not authenticated.
        checkConnection();
        Collection<RosterEntry> entries = roster.getEntries();

        List<String> contactNameListFroServe = new ArrayList<>();
        List<Contact> contactListFromServe = new ArrayList<>();

        // get existed contacts
        List<Contact> contactListFromCache = JXEntityFactory.getInstance().getContactDao().getContacts();
        // Copying the stored contacts into a second list lets contactListFromCache be cut down to
        // the stale ones later while contactListFromServe keeps the others.
        contactListFromServe.addAll(contactListFromCache);

        String username;
        Contact contact;
        try {
            // save contact to database
            List<Contact> contacterList = new ArrayList<>();
            for (RosterEntry entry : entries) {

                // Entries of type to or none are not contacts, so they are neither cached nor
                // stored and count as absent in the stale check below.
                if (entry.getType() == RosterPacket.ItemType.both ||
                        entry.getType() == RosterPacket.ItemType.from) {
                    username = JIDUtil.getUsernameFromJid(entry.getUser());
                    contactNameListFroServe.add(username);
                    contact = new Contact(username, entry.getUser());
                    String nickname = TextUtils.isEmpty(entry.getName()) ? username : entry.getName();
                    contact.setNickname(nickname);
                    // The cache is refreshed for every contact, including ones already stored, so
                    // changed nicknames reach callers of isContact and the cache.
                    contactCache.put(username, contact);

                    contacterList.add(contact);

                    // A contact is inserted only when no stored contact is equal to it under
                    // Contact's equality.
                    if (!contactListFromCache.contains(contact)) {
                        JXEntityFactory.getInstance().getContactDao().insertContact(contact);
                    }
                }
            }

            // Example: stored {a, b}, roster both/from {b, c}. c was inserted above, contacterList
            // is {b, c}, the stale list becomes {a}, the returned list becomes {b}, and a is
            // deleted from the DAO and the cache.
            if (contactListFromCache != null && !contactListFromCache.isEmpty()) {
                contactListFromCache.removeAll(contacterList);
                contactListFromServe.removeAll(contactListFromCache);

                if (!contactListFromCache.isEmpty()) {
                    JXLog.d(JXLog.Module.contact, logTag, "getContactNames", "delete contacts " + contactListFromCache);
                    JXEntityFactory.getInstance().getContactDao().deleteContacts(contactListFromCache);

                    // Each stale contact leaves the cache and, when auto delete is on, loses its
                    // conversation and all its messages.
                    for (Contact c : contactListFromCache) {

                        if (contactCache.containsKey(c.getUsername())) {
                            contactCache.remove(c.getUsername());
                        }

                        if (SettingsCache.getInstance().isAutoDeleteConversation()) {
                            // contacts removed, delete conversation.
                            JXConversation conversation = JXEntityFactory.getInstance().getConversationManager()
                                    .findConversation(c.getUsername(), true);
                            if (conversation != null) {
                                conversation.removeAllMessages();
                                JXEntityFactory.getInstance().getConversationManager().removeConversation(conversation.getId(), true);
                            }
                        }

                        JXLog.d(JXLog.Module.contact, logTag, "getContactNames", "contact delete, username = " + c.getUsername());

                    }
                }


            }

        } catch (Exception e) {
            // Any failure during the sync is logged and rethrown as JXException with the same
            // message, so onRosterLoaded leaves contactsInitialized false.
            JXLog.e(JXLog.Module.contact, logTag, "getContactNames", e.getMessage(), e);
            throw new JXException(e.getMessage());
        }


        // The result holds the stored contacts that are still in the roster; contacts inserted
        // during this call are not added to it.
        return contactListFromServe;
    }

    /**
     * Accepts either a bare username or a string that already contains "@". Example: "alice" goes
     * through JIDUtil.getJidFromUsername, while "alice@host" is returned unchanged.
     */
    private static String toJid(String username) {
        return !username.contains("@") ? JIDUtil.getJidFromUsername(username) : username;
    }

    /**
     * Reads the server privacy list named contact_block_message, adds any blocked username missing
     * from the blacklist DAO, deletes local rows the server no longer lists, and returns the
     * blocked usernames.
     */
    private List<String> syncBlacklist() throws JXException {
        List<String> blacklist = new ArrayList<>();
        List<Blacklist> blackListFromServer = new ArrayList<>();
        try {
            checkConnection();
            PrivacyListManager privacyListManager = PrivacyListManager.getInstanceFor(connection);
            if (privacyListManager != null) {
                // privacyListManager can throw an XMPPErrorException here when the list does not
                // exist; that case is handled in the catch block below.
                PrivacyList pl = privacyListManager.getPrivacyList("contact_block_message");
                if (pl != null) {
                    List<PrivacyItem> items = pl.getItems();

                    Blacklist bl;
                    String name;
                    for (PrivacyItem item : items) {
                        // Each privacy item value is reduced to a username, so the blacklist table
                        // and the returned list hold usernames rather than full JIDs.
                        name = JIDUtil.getUsernameFromJid(item.getValue());
                        blacklist.add(name);
                        bl = JXEntityFactory.getInstance().getBlacklistDao().getBlacklist(name);
                        // Only usernames with no stored row are inserted, stamped with the current
                        // time; existing rows keep their stored timestamp.
                        if (bl == null) {
                            bl = new Blacklist(null, name, System.currentTimeMillis());

                            List<Blacklist> blacklistList = new ArrayList<>();
                            blacklistList.add(bl);
                            JXEntityFactory.getInstance().getBlacklistDao().insertBlacklists(blacklistList);
                        }
                        // blackListFromServer collects the stored or newly built rows so that
                        // removeAll below can tell which local rows the server no longer lists.
                        blackListFromServer.add(bl);
                    }
                    JXLog.d(JXLog.Module.contact, logTag, "getBlacklistFromServer", "remote blacklist " + blackListFromServer);

                    List<Blacklist> blacklistList = JXEntityFactory.getInstance().getBlacklistDao().getBlacklists();
                    if (blacklistList != null && !blacklistList.isEmpty()) {
                        // Example: local rows {x, y}, server items {y, z}. z is inserted, the
                        // local list from getBlacklists becomes {x} after removeAll, and x is
                        // deleted.
                        blacklistList.removeAll(blackListFromServer);

                        if (!blacklistList.isEmpty()) {
                            JXLog.d(JXLog.Module.contact, logTag, "getBlacklistFromServer", "delete blacklist " + blacklistList);
                            JXEntityFactory.getInstance().getBlacklistDao().deleteBlacklists(blacklistList);
                        }
                    }

                }
            }
        } catch (Exception e) {
            // A JXException, for example from checkConnection, is passed on unchanged.
            if (e instanceof JXException) {
                throw (JXException) e;
            } else if (e instanceof XMPPException.XMPPErrorException) {
                XMPPException.XMPPErrorException e1 = (XMPPException.XMPPErrorException) e;

                // When the server reports item_not_found, every local blacklist row is deleted and
                // no exception is raised. Other XMPP error conditions are also not raised, and the
                // usernames collected so far are returned.
                if (e1.getXMPPError().getCondition() == XMPPError.Condition.item_not_found) {
                    List<Blacklist> blacklistList = JXEntityFactory.getInstance().getBlacklistDao().getBlacklists();
                    JXEntityFactory.getInstance().getBlacklistDao().deleteBlacklists(blacklistList);
                }
            } else {
                // Any other failure is wrapped in a JXException that carries only its message.
                throw new JXException(e.getMessage());
            }
        }

        return blacklist;
    }

    private void checkConnection() throws JXException {
        // The check fails only when a connection has been set and it is either disconnected or not
        // authenticated; the error code is 1009.
        if (connection != null && (!connection.isConnected() || !connection.isAuthenticated())) {
            throw new JXException(1009, " connection is null .");
        }
    }

    /**
     * To check whether a contact exists.
     *
     * @param usernameOrJid username or JID of the contact
     * @return true indicating exists, false indicating nonexistent
     */
    public final boolean isContact(String usernameOrJid) {
        boolean f = true;
        // Without a cache the DAO is queried by JID, so a bare username is first turned into a JID
        // with toJid.
        if (contactCache == null) {
            Contact affirmed = JXEntityFactory.getInstance().getContactDao()
                    .getContact(toJid(usernameOrJid));
            if (affirmed == null) {
                f = false;
            }
        } else {
            // The cache is keyed by bare username, as filled in syncContacts and the roster
            // callbacks, and the argument is looked up exactly as given.
            if (!contactCache.containsKey(usernameOrJid)) {
                f = false;
            }
        }

        return f;
    }

    /**
     * Acts only before onRosterLoaded has set rosterLoaded. In that window the given addresses are
     * treated as the full roster: new both or from entries are stored, and stored contacts outside
     * this batch are deleted.
     */
    @Override
    public final void entriesAdded(Collection<String> addresses) {

        JXLog.d(JXLog.Module.contact, logTag, "entriesAdded", "entriesAdded");
        List<Contact> localContactList = new ArrayList<>();
        List<Contact> newContactList = new ArrayList<>();
        try {
            // If reading stored contacts fails, localContactList stays the empty list created
            // above, so every contact is treated as new and nothing is deleted.
            localContactList = JXEntityFactory.getInstance().getContactDao().getContacts();
        } catch (Exception e) {
            JXLog.e(JXLog.Module.contact, logTag, "entriesAdded", e.getMessage(), e);
        }

        Contact contact;
        try {
            if (!rosterLoaded) {
                RosterEntry entry;
                List<Contact> contactListFromServe = new ArrayList<>();
                for (String jid : addresses) {
                    entry = roster.getEntry(jid);
                    // roster.getEntry is dereferenced directly, so each address is expected to
                    // have an entry in the roster.
                    if (entry.getType() == RosterPacket.ItemType.both ||
                            entry.getType() == RosterPacket.ItemType.from) {
                        contact = new Contact();
                        contact.setJid(jid);
                        String username = getUsername(jid);
                        contact.setUsername(username);
                        String nickname = TextUtils.isEmpty(entry.getName()) ? username : entry.getName();
                        contact.setNickname(nickname);

                        contactCache.put(username, contact);

                        contactListFromServe.add(contact);

                        // Only contacts with no equal stored contact are collected, so
                        // insertContacts below receives only new rows.
                        if (!localContactList.contains(contact)) {
                            newContactList.add(contact);
                        }
                    }
                }

                // store new contacts and drop local ones that are no longer in the roster
                JXEntityFactory.getInstance().getContactDao().insertContacts(newContactList);

                if (localContactList != null && !localContactList.isEmpty()) {
                    // After removeAll the list holds only stored contacts absent from this batch,
                    // which are then deleted.
                    localContactList.removeAll(contactListFromServe);

                    if (!localContactList.isEmpty()) {
                        JXEntityFactory.getInstance().getContactDao().deleteContacts(localContactList);

                        for (Contact c : localContactList) {

                            // Each dropped username is recorded as an unsubscribe in progress, so
                            // a later unsubscribed presence or extension message from that user
                            // produces no refusal callback.
                            unsubscribingJids.add(c.getUsername());

                            if (contactCache.containsKey(c.getUsername())) {
                                contactCache.remove(c.getUsername());
                            }

                            if (SettingsCache.getInstance().isAutoDeleteConversation()) {
                                // contacts removed, delete conversation.
                                JXConversation conversation = JXEntityFactory.getInstance().getConversationManager()
                                        .findConversation(c.getUsername(), true);
                                if (conversation != null) {
                                    conversation.removeAllMessages();
                                    JXEntityFactory.getInstance().getConversationManager().removeConversation(conversation.getId(), true);
                                }
                            }

                            JXLog.d(JXLog.Module.contact, logTag, "entriesAdded", "contact delete , username= " + c.getUsername());

                        }
                    }

                }

                // Listeners get display names only for the both or from entries among the given
                // addresses; when there are none, no callback is made.
                List<String> names = getContactNames(addresses);
                if (names != null && !names.isEmpty()) {
                    for (JXContactListener listener : listeners)
                        listener.processContactAdded(names);
                }

                // Marking contacts initialized here lets onRosterLoaded skip its own full sync.
                contactsInitialized = true;
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.contact, logTag, "entriesAdded", e.getMessage(), e);
        }
    }

    /**
     * Removes the deleted roster addresses from the cache and the DAO, can drop their
     * conversations, and reports their usernames to listeners.
     */
    @Override
    public final void entriesDeleted(Collection<String> entries) {
        JXLog.d(JXLog.Module.contact, logTag, "entriesDeleted", "entriesDeleted");
        try {
            List<String> usernameList = new ArrayList<>();
            for (String jid : entries) {
                RosterEntry entry = roster.getEntry(jid);
                // If any address still has a both entry, the method returns before the deletion
                // loop, so no address in the batch is removed or reported.
                if (entry != null && entry.getType() == RosterPacket.ItemType.both) {
                    return;
                }


                usernameList.add(getUsername(jid));
            }

            List<Contact> contactList = new ArrayList<>();
            for (String username : usernameList) {
                if (contactCache.containsKey(username)) {
                    contactCache.remove(username);
                }

                // Only the JID is set on this Contact, derived from the username with toJid, so
                // the DAO deletion is driven by the JID alone.
                Contact contact = new Contact();
                contact.setJid(toJid(username));
                contactList.add(contact);

                // contactList keeps growing across iterations, so each call passes every contact
                // built so far, including earlier ones again.
                JXEntityFactory.getInstance().getContactDao().deleteContacts(contactList);

                if (SettingsCache.getInstance().isAutoDeleteConversation()) {
                    // contact removed, delete conversation.
                    JXConversation conversation = JXEntityFactory.getInstance().getConversationManager()
                            .findConversation(username, true);
                    if (conversation != null) {
                        conversation.removeAllMessages();
                        JXEntityFactory.getInstance().getConversationManager()
                                .removeConversation(conversation.getId(), true);
                    }
                }


                JXLog.d(JXLog.Module.contact, logTag, "entriesDeleted", "contact delete , username= " + username);
            }

            // A single callback carries all deleted usernames, and none is made when the batch was
            // empty.
            if (!usernameList.isEmpty()) {
                for (JXContactListener listener : listeners) {
                    listener.processContactDeleted(usernameList);
                }
            }

        } catch (Exception e) {
            JXLog.e(JXLog.Module.contact, logTag, "entriesDeleted", e.getMessage(), e);
        }

    }

    /**
     * Refreshes cache entries and nicknames for updated both or from entries and inserts any that
     * the DAO does not yet hold by JID; nothing is deleted here.
     */
    @Override
    public final void entriesUpdated(Collection<String> address) {

        JXLog.d(JXLog.Module.contact, logTag, "entriesUpdated", "address = " + address);
        try {
            RosterEntry entry;
            Contact contact;
            List<Contact> contactListFromServer = new ArrayList<>();
            for (String jid : address) {
                entry = roster.getEntry(jid);
                if (entry.getType() == RosterPacket.ItemType.both ||
                        entry.getType() == RosterPacket.ItemType.from) {

                    contact = new Contact();
                    contact.setJid(jid);
                    String username = getUsername(jid);
                    contact.setUsername(username);
                    String nickname = TextUtils.isEmpty(entry.getName()) ? username : entry.getName();
                    contact.setNickname(nickname);

                    contactCache.put(username, contact);


                    contactListFromServer.add(contact);

                    // Existence is checked by JID rather than by Contact equality, so a stored
                    // contact whose nickname changed is not inserted again.
                    Contact affirmed = JXEntityFactory.getInstance().getContactDao().getContact(jid);
                    if (affirmed == null) {

                        JXEntityFactory.getInstance().getContactDao().insertContact(contact);

                    }
                }
            }


            // Updated contacts are reported through the same processContactAdded callback that
            // entriesAdded uses.
            List<String> names = getContactNames(address);
            if (names != null && !names.isEmpty()) {
                for (JXContactListener listener : listeners)
                    listener.processContactAdded(names);
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.contact, logTag, "entriesUpdated", e.getMessage(), e);
        }
    }

    @Override
    public final void onRosterLoaded(Roster roster) {
        JXLog.d(JXLog.Module.contact, logTag, "getContactNames", "onRosterLoaded ");
        // The roster must be stored and rosterLoaded set before syncContacts runs, or it throws;
        // from here on entriesAdded ignores its calls.
        this.roster = roster;
        rosterLoaded = true;
        if (!contactsInitialized) {
            try {
                // The returned list is not used here; the sync is run for its effects on the DAO,
                // the cache and conversations.
                syncContacts();
                JXLog.d(JXLog.Module.contact, logTag, "onRosterLoaded", "getcontact");
                contactsInitialized = true;
            } catch (JXException e) {
                // Left false, so a later onRosterLoaded call tries the sync again.
                contactsInitialized = false;
                e.printStackTrace();
            }
        }

        try {
            // The blacklist sync runs on every roster load, even after contacts are initialized,
            // and a failure in it is only printed.
            syncBlacklist();
        } catch (JXException e) {
            e.printStackTrace();
        }

        // Listeners are told that contacts are loaded even when either sync failed.
        for (JXContactListener listener : listeners) {
            listener.processContactsLoaded();
        }
    }

    @Override
    public final void presenceChanged(Presence presence) {
        if (presence != null) {
            // The status text can be null, and availability comes from Presence.isAvailable, so
            // any presence that is not available is reported as offline.
            String username = JIDUtil.getUsernameFromJid(presence.getFrom());
            String status = presence.getStatus();
            boolean online = presence.isAvailable();
            for (JXContactListener listener : listeners)
                listener.processContactStatus(username, status, online);
        }
    }

    /**
     * Matches presences of type subscribe, subscribed, unsubscribe or unsubscribed, which are the
     * four types PresenceListener2 handles.
     */
    private final StanzaFilter subscriptionFilter = new OrFilter(
            PresenceTypeFilter.SUBSCRIBE,
            PresenceTypeFilter.SUBSCRIBED,
            PresenceTypeFilter.UNSUBSCRIBE,
            PresenceTypeFilter.UNSUBSCRIBED);

    private final PresenceListener2 presenceListener = new PresenceListener2();

    /**
     * Handles subscription presences according to the sender's current roster entry type, and
     * shares unsubscribingJids with entriesAdded and unsubscribeExtensionListener.
     */
    private final class PresenceListener2 implements StanzaListener {

        @Override
        public final void processPacket(Stanza packet)
                throws SmackException.NotConnectedException {
            // Stanzas other than Presence are ignored.
            if (packet instanceof Presence) {
                Presence presence = (Presence) packet;
                String address = presence.getFrom();
                String username = getUsername(address);
                RosterEntry entry = roster.getEntry(address);
                if (presence.getType() == Presence.Type.subscribe) {

                    // A request from an unknown sender, or from one whose entry is none or both,
                    // is passed to listeners as an invitation. An entry of type from gets no
                    // callback.
                    if (entry == null || entry.getType() == RosterPacket.ItemType.none
                            || entry.getType() == RosterPacket.ItemType.both) {
                        for (JXContactListener listener : listeners) {
                            listener.processContactInivited(username);
                        }
                    } else if (entry.getType() == RosterPacket.ItemType.to) {
                        // already subscribed to them, so accept their request right away
                        Presence response = new Presence(Presence.Type.subscribed);
                        response.setTo(address);
                        // Example: the sender's entry is of type to, so a subscribed reply is sent
                        // and listeners get processContactAgree without being asked to confirm.
                        connection.sendStanza(response);

                        for (JXContactListener listener : listeners) {
                            listener.processContactAgree(username);
                        }
                    }
                } else if (presence.getType() == Presence.Type.subscribed) {
                    // processContactAgree is raised only when the sender is not yet a both or from
                    // contact, so a repeat subscribed presence from an existing contact is silent.
                    if (entry == null || entry.getType() != RosterPacket.ItemType.both
                            && entry.getType() != RosterPacket.ItemType.from) {
                        Iterator<JXContactListener> iterator = listeners.iterator();
                        for (; iterator.hasNext(); ) {
                            JXContactListener listener = iterator.next();
                            listener.processContactAgree(username);
                        }
                    }

                } else if (presence.getType() == Presence.Type.unsubscribe) {
                    // Only recorded here; the matching unsubscribed presence or extension message
                    // later consumes the record.
                    String from = presence.getFrom();
                    // Stores the sender's username, the same form used by the other pending entries.
                    unsubscribingJids.add(getUsername(from));

                } else if (presence.getType() == Presence.Type.unsubscribed) {

                    try {
                        // The entry is removed before the pending check, so it goes in both
                        // branches that follow.
                        roster.removeEntry(entry);
                        JXLog.d(JXLog.Module.contact, logTag, "JXPresenceListener", "remove roster sub type = " + entry.getType().toString());
                    } catch (Exception e) {
                        JXLog.e(JXLog.Module.contact, logTag, "JXPresenceListener", "remove entry error, userJid:" + address + ",when unsubscribed", e);
                        e.printStackTrace();
                    }

                    // a pending unsubscribe from this sender ends handling here, so the second
                    // removeEntry and the refusal notification are skipped
                    Iterator<String> iterator = unsubscribingJids.iterator();
                    for (; iterator.hasNext(); ) {
                        String from = iterator.next();
                        if (from.equals(username)) {
                            iterator.remove();
                            return;
                        }
                    }

                    // Reached only when no unsubscribe was pending for this sender; the entry is
                    // removed again before listeners are told the request was refused.
                    if (entry != null) {
                        try {
                            roster.removeEntry(entry);
                            JXLog.d(JXLog.Module.contact, logTag, "JXPresenceListener", "refuser roster sub type = " + entry.getType().toString());
                        } catch (Exception e) {
                            JXLog.e(JXLog.Module.contact, logTag, "JXPresenceListener", "remove entry error, userJid:" + address + ",when unsubscribed", e);
                            e.printStackTrace();
                        }
                    }

                    for (JXContactListener listener : listeners) {
                        listener.processContactRefused(username);
                    }

                }
            }
        }
    }

    /**
     * Reacts to a chat message carrying the extension matched by unsubscribeMessageFilter,
     * applying the same pending check as the unsubscribed presence branch but without touching the
     * roster.
     */
    private final StanzaListener unsubscribeExtensionListener = new StanzaListener() {
        @Override
        public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
            JXLog.e(JXLog.Module.contact, logTag, "messageUnSubscribeExtensionListener", "get unsubscribe extension message");

            try {
                // The sender is reduced to its bare JID and then to a username, matching the form
                // stored in unsubscribingJids.
                String from = XmppStringUtils.parseBareJid(((Message) packet).getFrom());
                String username = ContactManager.getUsername(from);
                Iterator<String> iterator = unsubscribingJids.iterator();
                for (; iterator.hasNext(); ) {
                    String f = iterator.next();
                    // Same rule as the unsubscribed branch: a pending entry for this sender is
                    // removed and stops the refusal notification.
                    if (f.equals(username)) {
                        iterator.remove();
                        return;
                    }
                }


                // No pending record for this sender, so listeners are told the contact refused. A
                // failed cast or any other exception is logged and no callback is made.
                for (JXContactListener listener : listeners) {
                    listener.processContactRefused(username);
                }
            } catch (Exception e) {
                JXLog.e(JXLog.Module.contact, logTag, "messageUnSubscribeExtensionListener", e.toString());
            }


        }
    };

    /**
     * Matches stanzas containing an extension element named ts in the urn:xmpp:xUnSubscribed
     * namespace.
     */
    private final StanzaExtensionFilter unsubscribedExtensionFilter = new StanzaExtensionFilter("ts", "urn:xmpp:xUnSubscribed");

    /**
     * A stanza must be a chat message and also carry that extension for this filter to match it.
     */
    private final StanzaFilter unsubscribeMessageFilter = new AndFilter(MessageTypeFilter.CHAT,
            unsubscribedExtensionFilter);
}

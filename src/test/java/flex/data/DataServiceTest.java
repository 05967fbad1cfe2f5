/*
 * Drives the data-management service end to end over AMF, with calls made directly on server
 * classes where a test needs them. A Client starts the TestServer, connects to one channel and
 * pings. It then sends messages whose replies come back as return values, including the
 * ErrorMessage carried by a ServerStatusException. The static helpers build messages and item
 * maps, flatten reply bodies into lists, and create items in one batch returning their ids. Tests
 * chain fills, creates, updates, polls and pages across one or two clients. A Client stores the
 * FlexClient id header from its replies and sends it on every later call.
 */
package flex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import flex.data.adapters.JavaAdapter;
import flex.data.adapters.SecurityConstraintManager;
import flex.data.messages.DataErrorMessage;
import flex.data.messages.DataMessage;
import flex.data.messages.SequencedMessage;
import flex.data.messages.SyncFillRequest;
import flex.data.messages.UpdateCollectionMessage;
import flex.messaging.TestServer;
import flex.messaging.config.ConfigMap;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.io.amf.client.exceptions.ServerStatusException;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.util.UUIDUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Data management through the started web app, with AMF clients on the servlet AMF and
 * polling channels, against the in-memory destinations task, entry and person.
 */
public class DataServiceTest
{
    /** One FlexClient with one message client id; ErrorMessage replies are returned, not thrown. */
    static final class Client implements AutoCloseable
    {
        final AMFConnection amf = new AMFConnection();
        /**
         * Generated once per Client and stamped on every DataMessage it sends, including each
         * message inside a batch, so all of one Client's data traffic carries the same client id.
         */
        final String clientId = UUIDUtils.createUUID();
        /**
         * Placeholder FlexClient id sent until a reply carries the header; send then replaces it
         * with the server's value.
         */
        String dsId = "nil";

        Client(String path) throws Exception
        {
            // Each Client starts the server before connecting; the port is TestServer.PORT, so
            // both clients of a test reach the same broker.
            TestServer.start();
            // The client side of the test checks no classes it receives.
            SerializationContext.getSerializationContext().setDeserializationValidator(null);
            // The path picks the channel: the tests pass "amf" or "amfpolling", and only a client
            // on "amfpolling" is polled for pushed messages.
            amf.connect("http://localhost:" + TestServer.PORT + "/messagebroker/" + path);
            // The ping is the first call, so its reply sets dsId before any data message goes out.
            send(new CommandMessage(CommandMessage.CLIENT_PING_OPERATION));
        }

        /**
         * Gives the message a fresh id on every call, so one message object can be sent again (as
         * at 248 and 414–416) without reusing an id.
         */
        Object send(Message m) throws Exception
        {
            m.setMessageId(UUIDUtils.createUUID());
            // Command messages such as ping and poll are not given the data client id; only
            // DataMessages are.
            if (m instanceof DataMessage)
                m.setClientId(clientId);
            m.setHeader(Message.FLEX_CLIENT_ID_HEADER, dsId);
            Object reply;
            try
            {
                reply = amf.call(null, m);
            }
            catch (ServerStatusException e)
            {
                // The server's error reply arrives inside the exception; returning it lets tests
                // assert on ErrorMessage or DataErrorMessage like any other reply.
                reply = e.getData();
            }
            // dsId changes only when a reply carries the header, so replies without it keep the id
            // already held.
            if (reply instanceof Message && ((Message)reply).getHeader(Message.FLEX_CLIENT_ID_HEADER) != null)
                dsId = (String)((Message)reply).getHeader(Message.FLEX_CLIENT_ID_HEADER);
            return reply;
        }

        /** The messages waiting for this client. */
        List<Object> poll() throws Exception
        {
            // The poll reply's body is flattened by items, so a poll with nothing waiting gives an
            // empty list rather than null.
            return items(send(new CommandMessage(CommandMessage.POLL_OPERATION)));
        }

        /** Sends the messages as one batch (operation 5, or 7 in a JTA transaction); returns the replies. */
        List<Object> batch(int operation, String destination, DataMessage... messages) throws Exception
        {
            // Each inner message gets the batch's destination, its own fresh id and this client
            // id; the outer message from data() is stamped again by send.
            for (DataMessage m : messages)
            {
                m.setDestination(destination);
                m.setMessageId(UUIDUtils.createUUID());
                m.setClientId(clientId);
            }
            // The outer message's body is the DataMessage array; the result is the reply body as a
            // list, and tests read the first inner message's reply at index 0.
            return items(send(data(destination, operation, messages)));
        }

        @Override
        public void close()
        {
            amf.close();
        }
    }

    /**
     * The body varies by operation: fill parameters, an item map, an array of batched messages, an
     * update triple, or null for page and get.
     */
    static DataMessage data(String destination, int operation, Object body)
    {
        DataMessage m = new DataMessage();
        m.setDestination(destination);
        m.setOperation(operation);
        m.setBody(body);
        return m;
    }

    /**
     * Unwraps a Message to its body. An array or collection is copied into a new mutable list, and
     * anything else, including null, gives an empty list. For example, a GET of a deleted id (363)
     * yields size 0.
     */
    static List<Object> items(Object reply)
    {
        Object body = reply instanceof Message ? ((Message)reply).getBody() : reply;
        if (body instanceof Object[])
            return new ArrayList<Object>(Arrays.asList((Object[])body));
        if (body instanceof Collection)
            return new ArrayList<Object>((Collection<?>)body);
        return new ArrayList<Object>();
    }

    /**
     * Takes alternating keys and values: item("id", 5, "title", "x") has two entries. An odd count
     * throws at keyValues[i + 1], and a key that is not a String fails the cast.
     */
    static Map<String, Object> item(Object... keyValues)
    {
        ASObject o = new ASObject();
        for (int i = 0; i < keyValues.length; i += 2)
            o.put((String)keyValues[i], keyValues[i + 1]);
        return o;
    }

    /**
     * Fails with ClassCastException when the item is not a Map.
     */
    static Object get(Object item, String name)
    {
        return ((Map<?, ?>)item).get(name);
    }

    /**
     * A HashMap keyed "id", so two identities with equal values are equal, which the list and map
     * comparisons at 253 and 259 depend on.
     */
    static Map<String, Object> id(Object value)
    {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("id", value);
        return m;
    }

    /** Creates the items in one batch (operation 5 or 7); returns their assigned ids. */
    static List<Integer> create(Client c, int batch, String destination, Map<?, ?>... newItems) throws Exception
    {
        DataMessage[] creates = new DataMessage[newItems.length];
        for (int i = 0; i < newItems.length; i++)
            creates[i] = data(destination, DataMessage.CREATE_OPERATION, newItems[i]);
        List<Integer> ids = new ArrayList<Integer>();
        // Keeps only replies whose operation is CREATE, in reply order; intValue converts
        // whichever Number type the server returned for the id.
        for (Object r : c.batch(batch, destination, creates))
            if (((DataMessage)r).getOperation() == DataMessage.CREATE_OPERATION)
                ids.add(((Number)((DataMessage)r).getIdentity().get("id")).intValue());
        return ids;
    }

    @Test
    public void fillCreatePushAndStaleUpdateConflict() throws Exception
    {
        try (Client a = new Client("amfpolling"); Client b = new Client("amf"))
        {
            // The fill's parameters are alternating property name and value; "j11" has no tasks
            // yet, so the sequence starts empty.
            Object fill = a.send(data("task", DataMessage.FILL_OPERATION, new Object[] {"group", "j11"}));
            assertTrue(fill.toString(), fill instanceof SequencedMessage);
            assertEquals(0, items(fill).size());

            // Because the create comes from B, A, whose fill subscribed it to this group on the
            // polling channel, should receive it as a pushed message.
            int taskId = create(b, DataMessage.TRANSACTED_OPERATION, "task", item("group", "j11", "title", "write tests")).get(0);

            boolean pushed = false;
            for (Object m : a.poll())
                pushed |= m instanceof DataMessage && ((DataMessage)m).getOperation() == DataMessage.CREATE_OPERATION &&
                          "write tests".equals(get(((DataMessage)m).unwrapBody(), "title"));
            assertTrue("A's poll carries B's create", pushed);

            // The update body is [changed property names, previous version, new version]. The
            // previous title "stale" differs from the server's "write tests", so the server
            // answers with a conflict.
            DataMessage update = data("task", DataMessage.UPDATE_OPERATION, new Object[] {new Object[] {"title"},
                    item("id", taskId, "group", "j11", "title", "stale"), item("id", taskId, "group", "j11", "title", "new")});
            update.setIdentity(id(taskId));
            List<Object> replies = b.batch(DataMessage.BATCHED_OPERATION, "task", update);
            // The conflict carries the server's current copy and the names of the properties that
            // clash.
            DataErrorMessage conflict = (DataErrorMessage)replies.get(0);
            assertEquals("write tests", get(conflict.serverObject, "title"));
            assertEquals(Arrays.asList("title"), Arrays.asList(conflict.propertyNames));
        }
    }

    @Test
    public void pagedFillAndNextPage() throws Exception
    {
        try (Client a = new Client("amf"))
        {
            // Seven entries, n = 0 to 6, in group j12.
            Map<?, ?>[] entries = new Map<?, ?>[7];
            for (int i = 0; i < entries.length; i++)
                entries[i] = item("group", "j12", "n", i);
            create(a, DataMessage.BATCHED_OPERATION, "entry", entries);

            SequencedMessage first = (SequencedMessage)a.send(data("entry", DataMessage.FILL_OPERATION, new Object[] {"group", "j12"}));
            assertEquals(7, first.getSequenceSize());
            // The whole sequence is 7 items but the first reply holds 3, which shows the entry
            // destination pages three items at a time.
            assertEquals(3, items(first).size());

            DataMessage page = data("entry", DataMessage.PAGE_OPERATION, null);
            page.setHeader("sequenceId", first.getSequenceId());
            // Page indexes count from 0: with three per page, page 2 starts at item 6, and only n
            // = 6 is left, hence one item.
            page.setHeader("pageIndex", 2);
            List<Object> last = items(a.send(page));
            assertEquals(1, last.size());
            assertEquals(6, ((Number)get(last.get(0), "n")).intValue());
        }
    }

    @Test
    public void lazyAssociationLoadedOnDemand() throws Exception
    {
        try (Client a = new Client("amf"))
        {
            int ownerId = create(a, DataMessage.BATCHED_OPERATION, "person", item("name", "Ann")).get(0);
            create(a, DataMessage.BATCHED_OPERATION, "task", item("group", "j13", "title", "one", "ownerId", ownerId),
                    item("group", "j13", "title", "two", "ownerId", ownerId));

            Object person = items(a.send(data("person", DataMessage.FILL_OPERATION, new Object[] {"name", "Ann"}))).get(0);
            // The tasks association is lazy, so a fill of the person leaves it null.
            assertEquals(null, get(person, "tasks"));

            Map<String, Object> association = new HashMap<String, Object>();
            association.put("parent", "person");
            association.put("id", id(ownerId));
            association.put("prop", "tasks");
            // The association map (parent destination, parent identity, property name) names the
            // collection to load; the tasks come back in creation order, so "two" is second.
            List<Object> tasks = items(a.send(data("task", DataMessage.PAGE_OPERATION, association)));
            assertEquals(2, tasks.size());
            assertEquals("two", get(tasks.get(1), "title"));

            UpdateCollectionMessage remove = new UpdateCollectionMessage();
            remove.setOperation(DataMessage.UPDATE_COLLECTION_OPERATION);
            remove.setCollectionId(association);
            remove.setIdentity(id(ownerId));
            UpdateCollectionRange range = new UpdateCollectionRange();
            range.updateType = UpdateCollectionRange.DELETE_FROM_COLLECTION;
            // The delete range names the first task, "one", by identity.
            range.identities = new Object[] {id(get(tasks.get(0), "id"))};
            remove.setBody(new Object[] {range});
            // Changing a collection takes the destination's update rights.
            SecurityConstraintManager constraints = ((JavaAdapter)((DataService)TestServer.start()
                .getServiceByType(DataService.class.getName())).getDestination("task").getAdapter()).getSecurityConstraintManager();
            ConfigMap updateRights = new ConfigMap();
            updateRights.addProperty(SecurityConstraintManager.UPDATE_SECURITY_CONSTRAINT, "sample-users");
            constraints.createConstraints(updateRights);
            try
            {
                // With the update constraint on "sample-users", this client, which never logs in,
                // has its collection change refused with an ErrorMessage.
                assertTrue(a.batch(DataMessage.BATCHED_OPERATION, "task", remove).get(0) instanceof ErrorMessage);
            }
            finally
            {
                // Resets to an empty constraint map in finally, so the next send and later tests
                // run without the constraint even if the assert fails.
                constraints.createConstraints(new ConfigMap());
            }
            // Without the constraint the same remove succeeds; batch and send give it new message
            // ids.
            a.batch(DataMessage.BATCHED_OPERATION, "task", remove);
            DataMessage read = data("person", DataMessage.GET_OPERATION, null);
            read.setIdentity(id(ownerId));
            // "+tasks" asks for the association on top of the default properties; the ids come
            // back in the referencedIds header, one entry per item.
            read.setHeader("DSincludeSpec", "+tasks");
            Object referenced = items(((Message)a.send(read)).getHeader("referencedIds")).get(0);
            // After the removal only task "two" remains in the person's tasks.
            assertEquals(Arrays.asList(id(get(tasks.get(1), "id"))), items(get(referenced, "tasks")));

            DataMessage owned = data("task", DataMessage.CREATE_OPERATION, item("group", "j13", "title", "three"));
            // The owner is set through the referencedIds header rather than a property in the
            // body; the later fill reports it back in the same header.
            owned.setHeader("referencedIds", Collections.singletonMap("owner", id(ownerId)));
            a.batch(DataMessage.BATCHED_OPERATION, "task", owned);
            Object three = a.send(data("task", DataMessage.FILL_OPERATION, new Object[] {"title", "three"}));
            assertEquals(id(ownerId), get(items(((Message)three).getHeader("referencedIds")).get(0), "owner"));
        }
    }

    @Test
    public void plainClassWithConfiguredMethods() throws Exception
    {
        try (Client a = new Client("amf"))
        {
            DataMessage create = data("note", DataMessage.CREATE_OPERATION, item("topic", "plain", "text", "one"));
            // The create carries identity 0 before the server has assigned one; the reply's
            // identity holds the assigned id.
            create.setIdentity(id(0));
            Object noteId = ((DataMessage)a.batch(DataMessage.TRANSACTED_OPERATION, "note", create).get(0)).getIdentity().get("id");
            // The note fill and count take one positional parameter, the topic, not name/value
            // pairs.
            assertEquals("one", get(items(a.send(data("note", DataMessage.FILL_OPERATION, new Object[] {"plain"}))).get(0), "text"));
            assertEquals(1, ((Message)a.send(data("note", DataMessage.COUNT_OPERATION, new Object[] {"plain"}))).getBody());

            DataMessage update = data("note", DataMessage.UPDATE_OPERATION, new Object[] {new Object[] {"text"},
                    item("id", noteId, "topic", "plain", "text", "stale"), item("id", noteId, "topic", "plain", "text", "two")});
            update.setIdentity(id(noteId));
            DataErrorMessage conflict = (DataErrorMessage)a.batch(DataMessage.BATCHED_OPERATION, "note", update).get(0);
            assertEquals("one", get(conflict.serverObject, "text"));
        }
    }

    @Test
    public void releaseResubscribeAndSynchronizeFill() throws Exception
    {
        try (Client a = new Client("amfpolling"); Client b = new Client("amf"))
        {
            // The task exists before A's fill, so the later synchronize since fillTimestamp
            // reports it as updated, not created.
            int taskId = create(b, DataMessage.BATCHED_OPERATION, "task", item("group", "j12", "title", "v1")).get(0);
            Object[] params = {"group", "j12"};
            SequencedMessage fill = (SequencedMessage)a.send(data("task", DataMessage.FILL_OPERATION, params));
            Date filled = new Date(((Number)fill.getHeader("fillTimestamp")).longValue());

            // Fetches items of the sequence by identity through the DSids header instead of by
            // page.
            DataMessage byId = data("task", DataMessage.PAGE_ITEMS_OPERATION, null);
            byId.setHeader("sequenceId", fill.getSequenceId());
            byId.setHeader("DSids", new Object[] {id(taskId)});
            assertEquals("v1", get(items(a.send(byId)).get(0), "title"));

            DataMessage release = data("task", DataMessage.RELEASE_COLLECTION_OPERATION, params);
            release.setHeader("sequenceId", fill.getSequenceId());
            a.send(release);
            // After the release A is no longer subscribed, so B's rename reaches A's poll as zero
            // updates; the resubscribe at 301 brings the count back to 1.
            assertEquals(0, rename(b, a, taskId, "v1", "v2"));
            a.send(data("task", DataMessage.RESUBSCRIBE_OPERATION, params));
            assertEquals(1, rename(b, a, taskId, "v2", "v3"));

            // Asks for changes to the fill with these parameters since the first fill; only the
            // renames since then appear, and the last title is v3.
            SyncFillRequest since = new SyncFillRequest();
            since.fillParameters = Arrays.asList(params);
            since.sinceTimestamp = filled;
            ChangedItems changes = (ChangedItems)((Message)a.send(data("task", DataMessage.SYNCHRONIZE_FILL_OPERATION, since))).getBody();
            assertEquals(0, changes.createdItems.size());
            assertEquals("v3", get(changes.updatedItems.get(0), "title"));
        }
    }

    /** The writer renames the task; returns how many updates the watcher's poll then carries. */
    private static int rename(Client writer, Client watcher, int taskId, String from, String to) throws Exception
    {
        DataMessage update = data("task", DataMessage.UPDATE_OPERATION, new Object[] {new Object[] {"title"},
                item("id", taskId, "group", "j12", "title", from), item("id", taskId, "group", "j12", "title", to)});
        update.setIdentity(id(taskId));
        writer.batch(DataMessage.BATCHED_OPERATION, "task", update);
        int updates = 0;
        for (Object m : watcher.poll())
            updates += m instanceof DataMessage && ((DataMessage)m).getOperation() == DataMessage.UPDATE_OPERATION ? 1 : 0;
        return updates;
    }

    @Test
    public void serverTransactionUpdatePushedToSubscribedClient() throws Exception
    {
        try (Client a = new Client("amfpolling"))
        {
            int taskId = create(a, DataMessage.BATCHED_OPERATION, "task", item("group", "j14", "title", "draft")).get(0);
            // The fill subscribes A to group j14, so a server-side change to the task is pushed to
            // it.
            a.send(data("task", DataMessage.FILL_OPERATION, new Object[] {"group", "j14"}));

            DataServiceTransaction dtx = DataServiceTransaction.begin(false);
            // The arguments run new version, then previous version, then changed properties, the
            // reverse of the client update body.
            dtx.updateItem("task", item("id", taskId, "group", "j14", "title", "final"),
                           item("id", taskId, "group", "j14", "title", "draft"), new String[] {"title"});
            dtx.commit();

            DataMessage pushed = null;
            for (Object m : a.poll())
                if (m instanceof DataMessage && ((DataMessage)m).getOperation() == DataMessage.UPDATE_OPERATION)
                    pushed = (DataMessage)m;
            assertNotNull("A's poll carries the server's update", pushed);
            // Index 2 of the update body is the new version, as in the [names, previous, new]
            // layout.
            assertEquals("final", get(DataService.getUpdateBody(pushed, 2), "title"));
        }
    }
    @Test
    public void createAndDeleteSentOutsideABatch() throws Exception
    {
        try (Client a = new Client("amf"))
        {
            // Creates outside any batch; the SequencedMessage reply holds the new item with its
            // assigned id.
            Object created = a.send(data("task", DataMessage.CREATE_AND_SEQUENCE_OPERATION, item("group", "single", "title", "alone")));
            assertTrue(created.toString(), created instanceof SequencedMessage);
            Object item = items(created).get(0);
            assertEquals("alone", get(item, "title"));

            DataMessage delete = data("task", DataMessage.DELETE_OPERATION, item);
            delete.setIdentity(id(get(item, "id")));
            Object deleted = a.send(delete);
            // The delete is sent on its own, and any reply that is not an error counts as success.
            assertTrue(deleted.toString(), !(deleted instanceof ErrorMessage));
            DataMessage read = data("task", DataMessage.GET_OPERATION, null);
            read.setIdentity(id(get(item, "id")));
            assertEquals(0, items(a.send(read)).size());
            // The deleted id, the highest, is not given to the next new item.
            Object next = items(a.send(data("task", DataMessage.CREATE_AND_SEQUENCE_OPERATION, item("group", "single", "title", "next")))).get(0);
            assertTrue(((Number)get(next, "id")).intValue() > ((Number)get(item, "id")).intValue());
        }
    }
    @Test
    public void identitiesEqualAcrossNumberTypes() throws Exception
    {
        TestServer.start();
        DataDestination task = DataDestination.getDataDestination("task");
        // The identity is built from an item holding an Integer id of 5.
        ItemIdentity five = ItemIdentity.getIdentityFor(item("id", 5, "title", "x"), task);
        Map<ItemIdentity, String> byId = new HashMap<ItemIdentity, String>();
        byId.put(five, "five");
        // Long 5 and Double 5.0 find the same entry, so identity equality and hashing compare
        // numeric value rather than boxed type; 5.5 finds nothing.
        assertEquals("five", byId.get(ItemIdentity.toItemIdentity(id(5L), task)));
        assertEquals("five", byId.get(ItemIdentity.toItemIdentity(id(5.0), task)));
        assertEquals(null, byId.get(ItemIdentity.toItemIdentity(id(5.5), task)));
        assertTrue(ItemIdentity.isValidIdentityMap(id(3), task));
        // An id of 0.0 or null is not a valid identity map, while 3 is.
        assertTrue(!ItemIdentity.isValidIdentityMap(id(0.0), task) && !ItemIdentity.isValidIdentityMap(id(null), task));
    }

    @Test
    public void includeSpecifiersSelectProperties() throws Exception
    {
        TestServer.start();
        DataDestination person = DataDestination.getDataDestination("person");
        PropertySpecifier defaults = person.getPropertySpecifier(null);
        // With no specifier the default set includes name but not the lazy tasks association.
        assertTrue(defaults.includeProperty("name") && !defaults.includeProperty("tasks"));
        PropertySpecifier plus = person.getPropertySpecifier("+tasks");
        assertTrue(plus.includeProperty("name") && plus.includeProperty("tasks"));
        assertEquals("+tasks", plus.getIncludeSpecifierString());
        PropertySpecifier only = person.getPropertySpecifier("tasks");
        // A bare name without "+" keeps only that property plus the id.
        assertTrue(only.includeProperty("id") && only.includeProperty("tasks") && !only.includeProperty("name"));
        assertTrue(plus.hasAllProperties(defaults) && !defaults.hasAllProperties(plus));
        // Null because plus already covers everything only needs.
        assertEquals(null, plus.getNeededSpecifier(only));
        assertEquals("*", person.getPropertySpecifier("*").getIncludeSpecifierString());
        // "+name" adds only a default property, so the destination returns the same default
        // instance, checked by ==.
        assertTrue(person.getPropertySpecifier("+name") == defaults);
    }

    @Test
    public void pageSizeFromHeaderThenDestination() throws Exception
    {
        try (Client a = new Client("amf"))
        {
            Map<?, ?>[] entries = new Map<?, ?>[5];
            for (int i = 0; i < entries.length; i++)
                entries[i] = item("group", "sizes", "n", i);
            create(a, DataMessage.BATCHED_OPERATION, "entry", entries);

            DataMessage fill = data("entry", DataMessage.FILL_OPERATION, new Object[] {"group", "sizes"});
            // A pageSize header overrides the destination's size for this fill: 4 of the 5
            // entries.
            fill.setHeader("pageSize", 4);
            assertEquals(4, items(a.send(fill)).size());
            // A size of 0 falls back to the destination's three per page.
            fill.setHeader("pageSize", 0);
            assertEquals(3, items(a.send(fill)).size());

            DataMessage beyond = data("entry", DataMessage.FILL_OPERATION, new Object[] {"group", "sizes"});
            beyond.setHeader("sync", true);
            // With three per page, index 3 starts at item 9, past the 5 entries, and the sync fill
            // replies with an error.
            beyond.setHeader("pageIndex", 3);
            assertTrue(a.send(beyond) instanceof ErrorMessage);
        }
    }

    @Test
    public void fillsWithEqualParametersShareOneMergedSequence() throws Exception
    {
        try (Client a = new Client("amf"); Client b = new Client("amf"))
        {
            SequencedMessage first = (SequencedMessage)a.send(data("task", DataMessage.FILL_OPERATION, new Object[] {"group", "merge"}));
            create(a, DataMessage.BATCHED_OPERATION, "task", item("group", "merge", "title", "later"));
            // B's fill with parameters equal to A's joins A's sequence, and the item A created in
            // between is already part of it.
            SequencedMessage second = (SequencedMessage)b.send(data("task", DataMessage.FILL_OPERATION, new Object[] {"group", "merge"}));
            assertEquals(first.getSequenceId(), second.getSequenceId());
            assertEquals(1, second.getSequenceSize());
            assertEquals("later", get(items(second).get(0), "title"));
        }
    }
}

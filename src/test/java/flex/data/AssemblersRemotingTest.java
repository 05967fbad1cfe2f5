package flex.data;

import static flex.data.AssemblersClient.data;
import static flex.data.AssemblersClient.items;
import static flex.data.AssemblersClient.prop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import flex.data.adapters.ManagedRemotingDataAdapter;
import flex.data.annotations.Create;
import flex.data.annotations.ManagedRemoteService;
import flex.data.annotations.Update;
import flex.data.config.AnnotationConfigureUtil;
import flex.data.messages.DataMessage;
import flex.data.messages.ManagedRemotingMessage;
import flex.data.messages.UpdateCollectionMessage;
import flex.messaging.MessageBroker;
import flex.messaging.config.ConfigurationException;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import samples.data.AnnotatedProduct;
import samples.data.Contact;

/**
 * The annotated ContactService of the web app called by managed remoting messages,
 * and the Contact data destination generated from its @ManagedEntity; ProductService using the
 * ManagedRemotingContext; then the rules they rest on.
 */
public class AssemblersRemotingTest
{
    // A fill, a create whose reply carries the data messages pushed for it, and a method
    // behind a security constraint refused without a login.
    @Test
    public void managedRemotingFillCreateAndConstraint() throws Exception
    {
        try (AssemblersClient client = new AssemblersClient("/messagebroker/amf"))
        {
            List<Object> all = items(client.send(mrm(ManagedRemotingMessage.FILL_OPERATION, "all", new Object[0])));
            assertEquals("Ann", prop(all.get(0), "name"));

            Object[] body = (Object[])((Message)client.send(mrm(ManagedRemotingMessage.CREATE_OPERATION, "create",
                    new Object[] {new Object[] {contact("Cid")}, new Object[0]}))).getBody();
            assertEquals("Cid", prop(body[0], "name"));
            DataMessage pushed = (DataMessage)((Object[])body[1])[0];
            assertEquals("samples.data.Contact", pushed.getDestination());
            assertEquals(DataMessage.CREATE_OPERATION, pushed.getOperation());

            Object refused = client.send(mrm(ManagedRemotingMessage.INCLUDE_OPERATION, "size", new Object[0]));
            assertTrue(String.valueOf(refused), refused instanceof ErrorMessage
                    && ((ErrorMessage)refused).faultCode.startsWith("Client.Authentication"));
        }
    }

    // The guarded size call answers after a login as the sample user, whose role the
    // constraint names; a wrong password is refused and leaves the call refused.
    @Test
    public void loginThenGuardedCall() throws Exception
    {
        try (AssemblersClient client = new AssemblersClient("/messagebroker/amf"))
        {
            assertTrue(client.send(login("sampleuser:wrong")) instanceof ErrorMessage);
            assertTrue(client.send(mrm(ManagedRemotingMessage.INCLUDE_OPERATION, "size", new Object[0])) instanceof ErrorMessage);

            assertTrue(!(client.send(login("sampleuser:samplepass")) instanceof ErrorMessage));
            Object size = ((Message)client.send(mrm(ManagedRemotingMessage.INCLUDE_OPERATION, "size", new Object[0]))).getBody();
            List<Object> all = items(client.send(mrm(ManagedRemotingMessage.FILL_OPERATION, "all", new Object[0])));
            assertEquals(all.size(), size);
        }
    }

    // ProductService.reprice reads a product through the ManagedRemotingContext from the
    // Hibernate destination's assembler and saves the new price through it; the reply carries the
    // pushed update, and another client reads the saved price. A malformed update before it
    // leaves no transaction behind on its request thread, so the valid updates after it succeed.
    @Test
    public void managedRemotingContextReadsSavesAndPushes() throws Exception
    {
        try (AssemblersClient writer = new AssemblersClient("/messagebroker/amf");
             AssemblersClient reader = new AssemblersClient("/messagebroker/amf"))
        {
            ManagedRemotingMessage malformed = mrm(ManagedRemotingMessage.UPDATE_OPERATION, "reprice",
                    new Object[] {4, 65.0});
            malformed.setDestination("productService");
            Object refused = writer.send(malformed);
            assertTrue(String.valueOf(refused), refused instanceof ErrorMessage);

            Object[] body = null;
            for (int i = 0; i < 20; i++)
            {
                ManagedRemotingMessage reprice = mrm(ManagedRemotingMessage.UPDATE_OPERATION, "reprice",
                        new Object[] {new Object[] {4, 65.0}, new Object[0]});
                reprice.setDestination("productService");
                Object reply = writer.send(reprice);
                assertTrue(String.valueOf(reply), !(reply instanceof ErrorMessage));
                body = (Object[])((Message)reply).getBody();
            }
            DataMessage pushed = (DataMessage)((Object[])body[1])[0];
            assertEquals("samples.data.AnnotatedProduct", pushed.getDestination());
            assertEquals(DataMessage.UPDATE_OPERATION, pushed.getOperation());

            DataMessage get = data("samples.data.AnnotatedProduct", DataMessage.GET_OPERATION, null);
            get.setIdentity(Collections.singletonMap("id", 4));
            assertEquals(65.0, ((AnnotatedProduct)items(reader.send(get)).get(0)).getPrice(), 0.001);
        }
    }

    // A data-management fill routed to a managed remoting method, and a create through the
    // service pushed to that other client.
    @Test
    public void entityDestinationFillAndPush() throws Exception
    {
        try (AssemblersClient watcher = new AssemblersClient("/messagebroker/amfpolling");
             AssemblersClient writer = new AssemblersClient("/messagebroker/amf"))
        {
            assertTrue(DataDestination.getDataDestination("samples.data.Contact").isStarted());
            List<Object> filled = items(watcher.send(data("samples.data.Contact", DataMessage.FILL_OPERATION,
                    new Object[] {"dest:contactService;method:all"})));
            assertTrue(filled.size() >= 2);

            Object[] created = (Object[])((Message)writer.send(mrm(ManagedRemotingMessage.CREATE_OPERATION, "create",
                    new Object[] {new Object[] {contact("Dora")}, new Object[0]}))).getBody();
            Object id = prop(created[0], "id");

            // The new item reaches the watcher's fill as a server update of that collection.
            List<Object> polled = items(watcher.send(new CommandMessage(CommandMessage.POLL_OPERATION)));
            boolean seen = false;
            for (Object m : polled)
            {
                if (m instanceof UpdateCollectionMessage && "samples.data.Contact".equals(((Message)m).getDestination()))
                {
                    for (Object range : items(m))
                        seen |= id.equals(prop(((UpdateCollectionRange)range).identities[0], "id"));
                }
            }
            assertTrue(String.valueOf(polled), seen);
        }
    }

    // Two kind annotations on one method, and an entity without identity, are refused.
    @Test
    public void annotationValidationErrors()
    {
        try
        {
            AnnotationConfigureUtil.getConfigurationFromAnnotations(TwoKinds.class);
            fail("two kinds accepted");
        }
        catch (ManagedRemotingMethodException expected)
        {
            assertTrue(expected.getMessage().contains("'save'"));
        }
        try
        {
            AnnotationConfigureUtil.getIdentityProperties(String.class, null);
            fail("entity without identity accepted");
        }
        catch (ConfigurationException expected)
        {
            assertEquals(14045, expected.getNumber());
        }
    }

    // The first fill parameter names the remoting destination and method in any order.
    @Test
    public void fillDescriptorParsing()
    {
        List<Object> params = new ArrayList<Object>(Arrays.asList("method:all;dest:contactService", 1));
        assertEquals("all", ManagedRemotingDataAdapter.extractMethodName(params));
        assertEquals("contactService", ManagedRemotingDataAdapter.extractManagedRemotingDestination(params));
        assertNull(ManagedRemotingDataAdapter.extractMethodName(Arrays.<Object>asList("dest:contactService")));
        assertNull(ManagedRemotingDataAdapter.extractMethodName(Arrays.<Object>asList(7, "method:all")));
    }

    // pageIndex * pageSize wins over startIndex, and a fill asks for one item more than a page.
    @Test
    public void pagingHeaders() throws Exception
    {
        try (AssemblersClient client = new AssemblersClient("/messagebroker/amf"))
        {
            ((ManagedRemotingService)MessageBroker.getMessageBroker(null).getServiceByType(ManagedRemotingService.class.getName()))
                    .getDestinationManager().createManagedRemotingDestinationFromClass(AssemblersPagedContacts.class.getName()).start();
            ManagedRemotingMessage m = mrm(ManagedRemotingMessage.FILL_OPERATION, "page", new Object[0]);
            m.setDestination("pagedContacts");
            m.setHeader("pageSize", 2);
            m.setHeader("pageIndex", 3);
            m.setHeader("startIndex", 1);
            List<Object> page = items(client.send(m));
            assertEquals(Arrays.<Object>asList(6, 7, 8), Arrays.asList(prop(page.get(0), "id"), prop(page.get(1), "id"), prop(page.get(2), "id")));
        }
    }

    private static ManagedRemotingMessage mrm(int operation, String method, Object body)
    {
        ManagedRemotingMessage m = new ManagedRemotingMessage();
        m.setDestination("contactService");
        m.setOperation(operation);
        m.setOperationMethodName(method);
        m.setBody(body);
        return m;
    }

    private static CommandMessage login(String credentials) throws Exception
    {
        CommandMessage login = new CommandMessage(CommandMessage.LOGIN_OPERATION);
        // A Flex client's messages name the empty destination when they name none.
        login.setDestination("");
        login.setBody(Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
        return login;
    }

    private static Contact contact(String name)
    {
        Contact c = new Contact();
        c.setName(name);
        c.setEmail(name.toLowerCase() + "@example.com");
        return c;
    }

    /** A service whose method carries two kind annotations. */
    @ManagedRemoteService(managedEntities = Contact.class)
    public static class TwoKinds
    {
        @Create
        @Update
        public Contact save(Contact c)
        {
            return c;
        }
    }
}

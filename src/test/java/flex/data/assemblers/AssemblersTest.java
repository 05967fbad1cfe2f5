package flex.data.assemblers;

import static flex.data.AssemblersClient.data;
import static flex.data.AssemblersClient.items;
import static flex.data.AssemblersClient.prop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import flex.data.AssemblersClient;
import flex.data.DataDestination;
import flex.data.config.SQLParamSettings;
import flex.data.config.SQLProcedureSettings;
import flex.data.messages.DataErrorMessage;
import flex.data.messages.DataMessage;
import flex.messaging.config.ConfigMap;
import flex.messaging.io.PropertyProxyRegistry;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.Amf3Input;
import flex.messaging.io.amf.Amf3Output;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.util.UUIDUtils;
import flex.messaging.validators.ClassDeserializationValidator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.proxy.HibernateProxy;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import samples.data.Product;

/**
 * The SQL, Hibernate and Hibernate annotations destinations of the web app, driven by an
 * AMF client; then the rules they rest on.
 */
public class AssemblersTest
{
    private static AssemblersClient client;

    @BeforeClass
    public static void connect() throws Exception
    {
        client = new AssemblersClient("/messagebroker/amf");
    }

    @AfterClass
    public static void close()
    {
        client.close();
    }

    // A fill, a fill paged by the database (two rows a page), a fill and a count by procedures, a create (a null category is bound as NULL, the id
    // comes from the id query) and an update against a stale _PREV_ value, which comes back as a
    // conflict with the server copy.
    @Test
    public void sqlFillCreateAndStaleUpdate() throws Exception
    {
        List<Object> all = items(client.send(data("product-sql", DataMessage.FILL_OPERATION, list("all"))));
        assertEquals("pen", prop(all.get(0), "name"));
        assertEquals(2, items(client.send(data("product-sql", DataMessage.FILL_OPERATION,
                list("byCategory", Collections.singletonMap("category", "furniture"))))).size());
        assertEquals(1, ((Message)client.send(data("product-sql", DataMessage.COUNT_OPERATION,
                list("inCategory", Collections.singletonMap("category", "office"))))).getBody());
        assertEquals("pen", prop(items(client.send(data("product-sql", DataMessage.FILL_OPERATION,
                list("inCategory", Collections.singletonMap("category", "office"))))).get(0), "name"));

        ASObject sofa = product("sofa", null, 250.0);
        Object created = created(client.send(batch(create("product-sql", sofa))));
        Object id = prop(created, "id");
        assertNotNull(id);

        ASObject stale = product("sofa", null, 99.0);
        stale.put("id", id);
        ASObject changed = product("sofa", null, 300.0);
        changed.put("id", id);
        DataErrorMessage conflict = conflict(client.send(batch(update("product-sql", stale, changed, "price"))));
        assertEquals(250.0, ((Number)prop(conflict.serverObject, "price")).doubleValue(), 0.001);
    }

    // A named-query fill paged by the database (two rows a page), one with a lazy proxy serialized, then create, update and delete of a mapped Product.
    @Test
    public void hibernateNamedQueryFillCreateUpdateDelete() throws Exception
    {
        List<Object> furniture = items(client.send(data("samples.data.Product", DataMessage.FILL_OPERATION,
                list("byCategory", Collections.singletonMap("category", "furniture")))));
        assertEquals(2, furniture.size());
        // The pen's lazy supplier is a Hibernate proxy; it arrives as the supplier it stands for.
        Product pen = (Product)items(client.send(data("samples.data.Product", DataMessage.FILL_OPERATION,
                list("byName", list("pen"))))).get(0);
        assertEquals("acme", pen.getSupplier().getName());

        Product p = new Product();
        p.setName("shelf");
        p.setCategory("storage");
        p.setPrice(80.0);
        Product made = (Product)created(client.send(batch(create("samples.data.Product", p))));
        assertNotNull(made.getId());

        Product changed = copy(made, 85.0);
        reply(client.send(batch(update("samples.data.Product", made, changed, "price"))));
        List<Object> found = items(client.send(data("samples.data.Product", DataMessage.FILL_OPERATION,
                list("byName", list("shelf")))));
        assertEquals(85.0, ((Product)found.get(0)).getPrice(), 0.001);

        reply(client.send(batch(delete("samples.data.Product", changed))));
        assertEquals(0, items(client.send(data("samples.data.Product", DataMessage.FILL_OPERATION,
                list("byName", list("shelf"))))).size());
    }

    // A fill on the annotated entity, whose session factory comes from annotated.hibernate.cfg.xml.
    @Test
    public void annotatedEntityFill() throws Exception
    {
        List<Object> all = items(client.send(data("samples.data.AnnotatedProduct", DataMessage.FILL_OPERATION,
                list("flex:hql", "from AnnotatedProduct where price > 100 order by id"))));
        assertEquals("desk", prop(all.get(0), "name"));
    }

    // An array value inside IN (...) expands to one marker per element, and the parameters after
    // it bind at the shifted positions.
    @Test
    public void sqlInListShiftsLaterParameters() throws Exception
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ids", new Object[] {1, 2, 3});
        params.put("maxPrice", 100.0);
        List<Object> rows = items(client.send(data("product-sql", DataMessage.FILL_OPERATION, list("byIds", params))));
        assertEquals(Arrays.asList("pen", "lamp"), Arrays.asList(prop(rows.get(0), "name"), prop(rows.get(1), "name")));
        // The IN list widens when a parameter comes before it as well.
        rows = new ArrayList<Object>(sqlAssembler("byIds", "SELECT * FROM product WHERE price < #maxPrice# AND id IN (#ids#) ORDER BY id")
                .fill(list("byIds", params)));
        assertEquals(Arrays.asList("pen", "lamp"), Arrays.asList(prop(rows.get(0), "name"), prop(rows.get(1), "name")));
    }

    // Named parameters become markers outside string literals, with IN list detection.
    @Test
    public void parameterReplacement()
    {
        List<SQLParam> params = new ArrayList<SQLParam>();
        String sql = SQLParamReplacementUtil.replaceAllParamsInSQL("d", "fill",
                "SELECT * FROM t WHERE id IN (#ids#) AND note = '#x#' AND a = #_PREV_a# AND n IN (#n#, #m#)", params);
        assertEquals("SELECT * FROM t WHERE id IN (?) AND note = '#x#' AND a = ? AND n IN (?, ?)", sql);
        assertEquals(4, params.size());
        assertTrue(params.get(0).inClause);
        assertEquals("_PREV_a", params.get(1).getName());
        assertTrue(!params.get(1).inClause && params.get(2).inClause && !params.get(3).inClause);
    }

    // Paged fills return rows start..start+n-1; a procedure create reads back its OUT parameter.
    @Test
    public void pagingWindowsAndProcedureOutParameter() throws Exception
    {
        SQLAssembler sql = sqlAssembler("all", "SELECT * FROM product ORDER BY id");
        List<?> window = new ArrayList<Object>(sql.fill(list("all"), 1, 2));
        assertEquals(Arrays.asList(2, 3), Arrays.asList(prop(window.get(0), "id"), prop(window.get(1), "id")));
        assertEquals(0, sql.fill(list("all"), 0, 0).size());

        SQLProcedureSettings proc = new SQLProcedureSettings();
        proc.setName("add_product");
        for (String[] p : new String[][] {{"name", null}, {"category", "IN"}, {"price", "in"}, {"id", "OUT"}})
        {
            SQLParamSettings ps = new SQLParamSettings();
            ps.setPropertyValue(p[0]);
            ps.setType(p[1]);
            proc.getProcedureParamsSettings().add(ps);
        }
        sql.setCreateItemProcedure(proc);
        ASObject item = product("stool", "furniture", 20.0);
        sql.createItem(item);
        assertTrue(((Number)item.get("id")).intValue() > 4);
    }

    /** A started SQLAssembler on the products database with one fill. */
    private static SQLAssembler sqlAssembler(String fillName, String fillSql)
    {
        ConfigMap database = new ConfigMap();
        database.addProperty("driver-class", "org.hsqldb.jdbc.JDBCDriver");
        database.addProperty("url", "jdbc:hsqldb:res:/db/products");
        database.addProperty("username", "SA");
        ConfigMap fill = new ConfigMap();
        fill.addProperty("name", fillName);
        fill.addProperty("sql", fillSql);
        ConfigMap server = new ConfigMap();
        server.addProperty("database", database);
        server.addProperty("fill", fill);
        ConfigMap properties = new ConfigMap();
        properties.addProperty("server", server);
        SQLAssembler sql = new SQLAssembler();
        sql.initialize("product-sql", properties);
        sql.start();
        return sql;
    }

    // PROPERTY mode refuses a stale changed property; OBJECT mode refuses a delete of a stale copy;
    // the id of a get is converted through its string form; a one-character positional parameter
    // is checked at its own (1-based) position; a database count and paging are kept per query name.
    @Test
    public void hibernateConflictModesIdsAndCounts() throws Exception
    {
        HibernateAssembler assembler = (HibernateAssembler)DataDestination.getDataDestination("samples.data.Product")
                .getFactoryInstance().lookup();
        assertTrue(assembler.useFillPage(list("byCategory")) && !assembler.useFillPage(list("byName")));

        Map<String, Object> id = Collections.<String, Object>singletonMap("id", "3");
        DataMessage get = data("samples.data.Product", DataMessage.GET_OPERATION, null);
        get.setIdentity(id);
        Product lamp = (Product)items(client.send(get)).get(0);
        assertEquals("lamp", lamp.getName());

        Product stale = copy(lamp, 1.0);
        conflict(client.send(batch(update("samples.data.Product", stale, copy(lamp, 2.0), "price"))));
        conflict(client.send(batch(delete("samples.data.Product", stale))));

        assertEquals(0, items(client.send(data("samples.data.Product", DataMessage.FILL_OPERATION,
                list("byName", list("x"))))).size());
        Object count = ((Message)client.send(data("samples.data.Product", DataMessage.COUNT_OPERATION,
                list("byCategory", Collections.singletonMap("category", "office"))))).getBody();
        assertTrue(count instanceof Number && ((Number)count).intValue() >= 1);
    }

    // A lazy proxy whose session closed before it was read can't be unwrapped: it is logged and
    // written without an alias, so the client's product gets no supplier.
    @Test
    public void unreadLazyProxyArrivesAsNull() throws Exception
    {
        SessionFactory factory = new Configuration().configure("/products.hibernate.cfg.xml").buildSessionFactory();
        Session session = factory.openSession();
        Product pen = (Product)session.get(Product.class, 1);
        session.close();
        factory.close();
        PropertyProxyRegistry.getRegistry().register(HibernateProxy.class, new HibernatePropertyProxy());
        SerializationContext context = new SerializationContext();
        ClassDeserializationValidator validator = new ClassDeserializationValidator();
        validator.addAllowClassPattern("samples\\.data\\..*");
        context.setDeserializationValidator(validator);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Amf3Output out = new Amf3Output(context);
        out.setOutputStream(bytes);
        out.writeObject(pen);
        Amf3Input in = new Amf3Input(context);
        in.setInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertNull(((Product)in.readObject()).getSupplier());
    }

    private static List<Object> list(Object... values)
    {
        return new ArrayList<Object>(Arrays.asList(values));
    }

    private static ASObject product(String name, String category, double price)
    {
        ASObject o = new ASObject();
        o.put("name", name);
        o.put("category", category);
        o.put("price", price);
        return o;
    }

    private static Product copy(Product p, double price)
    {
        Product c = new Product();
        c.setId(p.getId());
        c.setName(p.getName());
        c.setCategory(p.getCategory());
        c.setPrice(price);
        return c;
    }

    private static DataMessage batch(DataMessage... messages)
    {
        return data(messages[0].getDestination(), 5, messages);
    }

    private static DataMessage create(String destination, Object item)
    {
        DataMessage m = data(destination, DataMessage.CREATE_OPERATION, item);
        m.setMessageId(UUIDUtils.createUUID());
        return m;
    }

    private static DataMessage update(String destination, Object prev, Object next, String changed)
    {
        DataMessage m = data(destination, DataMessage.UPDATE_OPERATION, new Object[] {new Object[] {changed}, prev, next});
        m.setIdentity(Collections.singletonMap("id", prop(next, "id")));
        m.setMessageId(UUIDUtils.createUUID());
        return m;
    }

    private static DataMessage delete(String destination, Object item)
    {
        DataMessage m = data(destination, DataMessage.DELETE_OPERATION, item);
        m.setIdentity(Collections.singletonMap("id", prop(item, "id")));
        m.setMessageId(UUIDUtils.createUUID());
        return m;
    }

    // The reply of a batch, failing on an error.
    private static List<Object> reply(Object reply)
    {
        if (reply instanceof ErrorMessage)
            throw new AssertionError("error reply: " + reply);
        List<Object> parts = items(reply);
        for (Object part : parts)
        {
            if (part instanceof ErrorMessage)
                throw new AssertionError("error in batch: " + part);
        }
        return parts;
    }

    private static Object created(Object batchReply)
    {
        for (Object part : reply(batchReply))
        {
            if (part instanceof DataMessage && ((DataMessage)part).getOperation() == DataMessage.CREATE_OPERATION)
                return ((DataMessage)part).getBody();
        }
        throw new AssertionError("no create in " + batchReply);
    }

    private static DataErrorMessage conflict(Object batchReply)
    {
        if (batchReply instanceof DataErrorMessage)
            return (DataErrorMessage)batchReply;
        for (Object part : items(batchReply))
        {
            if (part instanceof DataErrorMessage)
                return (DataErrorMessage)part;
        }
        throw new AssertionError("no conflict in " + batchReply);
    }
}

package samples.data;

/**
 * The supplier of a sample {@link Product}, mapped to the SUPPLIER table by Product.hbm.xml; a
 * product refers to it by a lazy many-to-one, which Hibernate loads through a proxy.
 */
public class Supplier
{
    private Integer id;
    private String name;

    /**
     * Returns the id.
     *
     * @return the id
     */
    public Integer getId()
    {
        return id;
    }

    /**
     * Sets the id.
     *
     * @param id the id
     */
    public void setId(Integer id)
    {
        this.id = id;
    }

    /**
     * Returns the name.
     *
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the name.
     *
     * @param name the name
     */
    public void setName(String name)
    {
        this.name = name;
    }
}

package samples.data;

/**
 * A product of the sample catalogue, mapped to the PRODUCT table by Product.hbm.xml for the
 * Hibernate destination.
 */
public class Product
{
    private Integer id;
    private String name;
    private String category;
    private Double price;
    private Supplier supplier;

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

    /**
     * Returns the category.
     *
     * @return the category
     */
    public String getCategory()
    {
        return category;
    }

    /**
     * Sets the category.
     *
     * @param category the category
     */
    public void setCategory(String category)
    {
        this.category = category;
    }

    /**
     * Returns the price.
     *
     * @return the price
     */
    public Double getPrice()
    {
        return price;
    }

    /**
     * Sets the price.
     *
     * @param price the price
     */
    public void setPrice(Double price)
    {
        this.price = price;
    }

    /**
     * Returns the supplier, a lazy association.
     *
     * @return the supplier
     */
    public Supplier getSupplier()
    {
        return supplier;
    }

    /**
     * Sets the supplier.
     *
     * @param supplier the supplier
     */
    public void setSupplier(Supplier supplier)
    {
        this.supplier = supplier;
    }
}

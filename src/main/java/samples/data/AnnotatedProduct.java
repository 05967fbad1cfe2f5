package samples.data;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A product of the sample catalogue mapped to the PRODUCT table by annotations, for the
 * Hibernate annotations destination.
 */
@Entity
@Table(name = "product")
public class AnnotatedProduct
{
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private String name;
    private String category;
    private Double price;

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
}

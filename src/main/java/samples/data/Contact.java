package samples.data;

import flex.data.annotations.ManagedEntity;

import javax.persistence.Id;

/**
 * A contact held by {@link ContactService}; its data destination is generated from the
 * annotation.
 */
@ManagedEntity
public class Contact
{
    @Id
    private Integer id;

    private String name;
    private String email;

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
     * Returns the email.
     *
     * @return the email
     */
    public String getEmail()
    {
        return email;
    }

    /**
     * Sets the email.
     *
     * @param email the email
     */
    public void setEmail(String email)
    {
        this.email = email;
    }
}

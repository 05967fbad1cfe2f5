package samples.data;

import flex.data.ManagedRemotingContext;
import flex.data.ManagedRemotingContextImpl;
import flex.data.annotations.ManagedRemoteService;
import flex.data.annotations.Update;

import java.util.Collections;
import java.util.Map;

/**
 * A managed remote service over {@link AnnotatedProduct}, whose data destination is the Hibernate
 * destination of the same name: through the managed remoting context, its methods read and save
 * products with that destination's assembler, and the changes are pushed to its clients.
 */
@ManagedRemoteService(destinationId = "productService", managedEntities = AnnotatedProduct.class)
public class ProductService
{
    /**
     * Sets the price of a stored product.
     *
     * @param id the id of the product
     * @param price the new price
     * @return the changed product
     */
    @Update
    public AnnotatedProduct reprice(Integer id, Double price)
    {
        ManagedRemotingContext context = ManagedRemotingContextImpl.getCurrent();
        Map<String, Object> identity = Collections.<String, Object>singletonMap("id", id);
        AnnotatedProduct previous = (AnnotatedProduct)context.getItem(AnnotatedProduct.class, identity);
        AnnotatedProduct product = (AnnotatedProduct)context.getItem(AnnotatedProduct.class, identity);
        product.setPrice(price);
        context.updateItem(product, previous, Collections.singletonList("price"));
        return product;
    }
}

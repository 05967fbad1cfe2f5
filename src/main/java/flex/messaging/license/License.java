package flex.messaging.license;

/**
 * A server license: whether its key is valid, whether it is a trial and which edition it grants.
 * 
 * @exclude
 */
public interface License
{
    /**
     * Returns whether the license is a trial license.
     * 
     * @return <code>true</code> for a trial license; otherwise, <code>false</code>
     */
    boolean isTrial();

    /**
     * Returns whether the license key is valid.
     * 
     * @return <code>true</code> if the key is valid; otherwise, <code>false</code>
     */
    boolean isValid();

    /**
     * Returns the name of the edition the license grants, after the product version.
     * 
     * @return the edition description
     */
    String getEdition();

    /**
     * Returns whether the license enables PDF generation.
     * 
     * @return <code>true</code> if PDF generation is enabled; otherwise, <code>false</code>
     */
    boolean isPDFGenerationEnabled();
}

package flex.data.config;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored procedure call: the procedure name and its parameters in call order.
 */
public class SQLProcedureSettings
{
    private String name;
    private List<SQLParamSettings> procedureParamsSettings = new ArrayList<SQLParamSettings>();

    /**
     * Creates empty settings.
     */
    public SQLProcedureSettings()
    {
    }

    /**
     * Returns the procedure name.
     *
     * @return the procedure name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the procedure name.
     *
     * @param name the procedure name
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Returns the parameters in call order.
     *
     * @return the parameters in call order
     */
    public List<SQLParamSettings> getProcedureParamsSettings()
    {
        return procedureParamsSettings;
    }

    /**
     * Sets the parameters in call order.
     *
     * @param procedureParamsSettings the parameters in call order
     */
    public void setProcedureParamsSettings(List<SQLParamSettings> procedureParamsSettings)
    {
        this.procedureParamsSettings = procedureParamsSettings;
    }
}

package flex.data;

import flex.data.config.AssociationSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Says which properties of an item a request or a push covers. Plain properties are always part of
 * the defaults; associations loaded on demand are not (and, for updates, neither are associations
 * with paged updates). Include modes:
 * <ul>
 * <li>0: the defaults;</li>
 * <li>1: every property;</li>
 * <li>2: the defaults plus the extra properties;</li>
 * <li>3: only the extra properties (and the identity);</li>
 * <li>4: the update defaults.</li>
 * </ul>
 * An extra property "a.b" asks for property b of the items of association a. The include
 * specifier string, sent in the header DSincludeSpec, is null for the defaults, "*" for every
 * property, "+a,b" for defaults plus a and b, and "a,b" for a and b alone.
 */
public class PropertySpecifier
{
    /** Include mode: the default properties. */
    public static final int INCLUDE_DEFAULT = 0;
    /** Include mode: every property. */
    public static final int INCLUDE_ALL = 1;
    /** Include mode: the default properties and the extra ones. */
    public static final int INCLUDE_DEFAULT_PLUS_LIST = 2;
    /** Include mode: only the listed properties. */
    public static final int INCLUDE_LIST = 3;
    /** Include mode: the default properties of an update. */
    public static final int INCLUDE_DEFAULT_UPDATE = 4;

    /** The defaults, for code that has no destination at hand. */
    public static final PropertySpecifier DEFAULT = new PropertySpecifier();

    /** Every property, for code that has no destination at hand. */
    public static final PropertySpecifier ALL = new PropertySpecifier(null, INCLUDE_ALL, null, false);

    private final DataDestination destination;
    private int includeMode;
    private final List<String> extraProperties;
    // For mode 2: the defaults are the update defaults.
    private final boolean update;

    /**
     * The defaults, without a destination.
     */
    public PropertySpecifier()
    {
        this(null, INCLUDE_DEFAULT, null, false);
    }

    /**
     * The defaults of a destination.
     */
    public PropertySpecifier(DataDestination destination)
    {
        this(destination, INCLUDE_DEFAULT, null, false);
    }

    /**
     * The listed properties, with the defaults when includeDefaults is set.
     */
    public PropertySpecifier(DataDestination destination, List props, boolean includeDefaults)
    {
        this(destination, props, includeDefaults, false);
    }

    /**
     * The listed properties, with the defaults (the update defaults when update is set) when
     * includeDefaults is set.
     */
    public PropertySpecifier(DataDestination destination, List props, boolean includeDefaults, boolean update)
    {
        this(destination, includeDefaults ? INCLUDE_DEFAULT_PLUS_LIST : INCLUDE_LIST, toNames(props), update);
    }

    private PropertySpecifier(DataDestination destination, int includeMode, List<String> extraProperties, boolean update)
    {
        this.destination = destination;
        this.includeMode = includeMode;
        this.extraProperties = extraProperties;
        this.update = update;
    }

    private static List<String> toNames(List props)
    {
        List<String> names = new ArrayList<String>();
        if (props != null)
        {
            for (Object p : props)
            {
                if (p != null && p.toString().length() > 0 && !names.contains(p.toString()))
                    names.add(p.toString());
            }
        }
        return Collections.unmodifiableList(names);
    }

    /**
     * Returns a specifier for the listed properties. With includeDefaults and no property beyond
     * the defaults, the destination's default specifier is returned.
     */
    public static PropertySpecifier getPropertySpecifier(DataDestination destination, List props, boolean includeDefaults)
    {
        if (includeDefaults && destination != null)
        {
            boolean extra = false;
            if (props != null)
            {
                for (Object p : props)
                {
                    if (p != null && !destination.isDefaultProperty(p.toString()))
                        extra = true;
                }
            }
            if (!extra)
                return destination.getDefaultPropertySpecifier();
        }
        return new PropertySpecifier(destination, props, includeDefaults);
    }

    /**
     * Returns the include mode.
     */
    public int getIncludeMode()
    {
        return includeMode;
    }

    /**
     * Sets the include mode.
     */
    public void setIncludeMode(int includeMode)
    {
        this.includeMode = includeMode;
    }

    /**
     * Returns the destination, null for DEFAULT and ALL.
     */
    public DataDestination getDestination()
    {
        return destination;
    }

    /**
     * Returns the extra properties, null when there are none.
     */
    public List<String> getExtraProperties()
    {
        return extraProperties;
    }

    /**
     * Returns the include specifier string of the header DSincludeSpec; null for the defaults.
     */
    public String getIncludeSpecifierString()
    {
        switch (includeMode)
        {
            case INCLUDE_ALL:
                return "*";
            case INCLUDE_DEFAULT_PLUS_LIST:
                return "+" + join(extraProperties);
            case INCLUDE_LIST:
                return join(extraProperties);
            default:
                return null;
        }
    }

    private static String join(List<String> names)
    {
        StringBuilder sb = new StringBuilder();
        if (names != null)
        {
            for (String n : names)
            {
                if (sb.length() > 0)
                    sb.append(',');
                sb.append(n);
            }
        }
        return sb.toString();
    }

    private boolean isExtra(String propName)
    {
        if (extraProperties == null)
            return false;
        if (extraProperties.contains(propName))
            return true;
        String prefix = propName + ".";
        for (String extra : extraProperties)
        {
            if (extra.startsWith(prefix))
                return true;
        }
        return false;
    }

    private boolean isDefault(String propName)
    {
        if (destination == null)
            return true;
        return update ? destination.isDefaultUpdateProperty(propName) : destination.isDefaultProperty(propName);
    }

    /**
     * True when the property is covered by this specifier.
     */
    public boolean includeProperty(String propName)
    {
        switch (includeMode)
        {
            case INCLUDE_DEFAULT:
                return destination == null || destination.isDefaultProperty(propName);
            case INCLUDE_ALL:
                return true;
            case INCLUDE_DEFAULT_PLUS_LIST:
                return isDefault(propName) || isExtra(propName);
            case INCLUDE_LIST:
                return isExtra(propName) || (destination != null &&
                        destination.getMetadataSettings().getIdentityPropertyNames().contains(propName));
            default:
                return destination == null || destination.isDefaultUpdateProperty(propName);
        }
    }

    /**
     * Returns the specifier for the items of an association property: every property when this
     * covers every property, the extra properties under "prop." when there are some, else the
     * defaults of the associated destination.
     */
    public PropertySpecifier getSubPropertySpecifier(Object item, String propName)
    {
        if (destination == null)
            return this;
        DataDestination itemDest = item == null ? destination : destination.getItemDestination(item);
        AssociationSetting assoc = itemDest.getAssociation(propName);
        if (assoc == null)
            return DEFAULT;
        DataDestination childDest = itemDest.getDestination(assoc.getDestination());
        if (includeMode == INCLUDE_ALL)
            return childDest.getAllPropertySpecifier();
        List<String> sub = new ArrayList<String>();
        if (extraProperties != null)
        {
            String prefix = propName + ".";
            for (String extra : extraProperties)
            {
                if (extra.startsWith(prefix))
                    sub.add(extra.substring(prefix.length()));
            }
        }
        if (sub.isEmpty())
            return childDest.getDefaultPropertySpecifier();
        return getPropertySpecifier(childDest, sub, includeMode != INCLUDE_LIST);
    }

    /**
     * Returns this specifier moved to the most derived destination of the instance.
     */
    public PropertySpecifier getSubTypeSpecifier(Object instance)
    {
        if (destination == null || instance == null)
            return this;
        DataDestination sub = destination.getItemDestination(instance);
        if (sub == null || sub == destination)
            return this;
        if (includeMode == INCLUDE_DEFAULT && extraProperties == null)
            return sub.getDefaultPropertySpecifier();
        if (includeMode == INCLUDE_ALL)
            return sub.getAllPropertySpecifier();
        return new PropertySpecifier(sub, includeMode, extraProperties, update);
    }

    /**
     * True when every property the other specifier covers is covered by this one.
     */
    public boolean hasAllProperties(PropertySpecifier other)
    {
        if (other == null || other == this || includeMode == INCLUDE_ALL || equals(other))
            return true;
        // Only an explicit list leaves out plain properties.
        if (includeMode == INCLUDE_LIST && other.includeMode != INCLUDE_LIST)
            return false;
        List<String> names = new ArrayList<String>();
        if (other.extraProperties != null)
            names.addAll(other.extraProperties);
        if (other.includeMode != INCLUDE_LIST)
        {
            DataDestination dest = destination != null ? destination : other.destination;
            if (dest != null)
            {
                for (AssociationSetting assoc : dest.getMetadataSettings().getAssociationSettings())
                    names.add(assoc.getProperty());
            }
            else if (other.includeMode == INCLUDE_ALL)
                return false;
        }
        for (String name : names)
        {
            if (other.includeProperty(name) && !includeProperty(name))
                return false;
        }
        return true;
    }

    /**
     * Returns the specifier of what the other one covers beyond this one, null when nothing.
     */
    public PropertySpecifier getNeededSpecifier(PropertySpecifier other)
    {
        if (hasAllProperties(other))
            return null;
        return other;
    }

    /**
     * Returns a specifier that also covers the property; this one when it already does.
     */
    public PropertySpecifier addProperty(String propName)
    {
        if (includeProperty(propName))
            return this;
        List<String> names = new ArrayList<String>();
        if (extraProperties != null)
            names.addAll(extraProperties);
        names.add(propName);
        int mode = includeMode == INCLUDE_LIST ? INCLUDE_LIST : INCLUDE_DEFAULT_PLUS_LIST;
        return new PropertySpecifier(destination, mode, Collections.unmodifiableList(names),
                update || includeMode == INCLUDE_DEFAULT_UPDATE);
    }

    /**
     * Key of this specifier in maps of descriptors being built: destination, mode and properties.
     */
    public Object getId()
    {
        return (destination == null ? "" : destination.getId()) + ":" + includeMode + ":" + update + ":" + extraProperties;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        if (!(o instanceof PropertySpecifier))
            return false;
        PropertySpecifier other = (PropertySpecifier)o;
        return destination == other.destination && includeMode == other.includeMode && update == other.update &&
               (extraProperties == null ? other.extraProperties == null : extraProperties.equals(other.extraProperties));
    }

    @Override
    public int hashCode()
    {
        return (destination == null ? 0 : destination.hashCode()) * 31 + includeMode * 7 + (update ? 1 : 0) +
               (extraProperties == null ? 0 : extraProperties.hashCode());
    }

    @Override
    public String toString()
    {
        String spec = getIncludeSpecifierString();
        return "PropertySpecifier(" + (destination == null ? "" : destination.getId() + ", ") +
               (spec == null ? (includeMode == INCLUDE_DEFAULT ? "default" : "update default") : spec) + ")";
    }
}

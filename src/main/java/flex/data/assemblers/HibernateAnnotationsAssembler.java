/*
 * Extends the Hibernate assembler so that classes named under the server settings' annotated-class
 * entry are registered as annotated classes. initialize reads that list first, and the overridden
 * createHibernateConfiguration adds each class after loading the configuration file.
 */
package flex.data.assemblers;

import flex.messaging.FlexContext;
import flex.messaging.config.ConfigMap;
import flex.messaging.util.ClassUtil;

import java.util.List;

import org.hibernate.cfg.Configuration;

/**
 * HibernateAnnotationsAssembler extends the HibernateAssembler to add
 * the capability to use Hibernate annotations in the class for the data entities.
 */
public class HibernateAnnotationsAssembler extends HibernateAssembler
{

        public static final String ANNOTATED_CLASS = "annotated-class";

        protected List<String> annotatedClasses;

        public HibernateAnnotationsAssembler()
        {
          super();
        }

        @Override
        public void initialize(String id, ConfigMap properties)
        {
            ConfigMap serverSettings = properties.getPropertyAsMap("server", null);
            if (serverSettings != null)
            {
              annotatedClasses = serverSettings.getPropertyAsList(ANNOTATED_CLASS, null);
            }

            // The list is read before super.initialize so it is already set for the superclass.
            // With no server settings or no entry it stays null, and no classes are added.
            super.initialize(id, properties);
        }

        // Here for override purposes (to allow inserting annotatedClasses)
        @Override
        protected Configuration createHibernateConfiguration(String hibernateConfigFile)
        {
            Configuration hibernateConfig = new Configuration();

            hibernateConfig = loadConfig(hibernateConfigFile, hibernateConfig);
            if (annotatedClasses != null)
            {
                for (String annotatedClassName : annotatedClasses)
                {
                    // Names are resolved with the message broker's class loader when a broker
                    // exists, otherwise with a null loader.
                    Class annotatedClass = ClassUtil.createClass(annotatedClassName, FlexContext.getMessageBroker() == null ? null : FlexContext.getMessageBroker().getClassLoader());
                    hibernateConfig.addAnnotatedClass(annotatedClass);
                }
            }

            return hibernateConfig;
        }

}

package com.tellenix.glservice.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.tellenix.glservice.jconfig.PersistenceConfiguration;
import com.tellenix.lm.binary.HostId;

import javax.annotation.Nullable;

import org.springframework.context.ApplicationContext;

/**
 * Factory for creating properly configured ObjectMapper used in REST API.
 */
public class RestObjectMapperFactory {

    /**
     * Creates instance of the mapper configured with default persistence layer.
     *
     * @return ObjectMapper, can't be <code>null</code>
     */
    public static ObjectMapper createDefaultMapper() {
        return RestObjectMapperFactory.createMapper(null, null);
    }

    /**
     * Creates instance of the mapper configured with provided persistence layer.
     *
     * @param pConfig PersistenceConfiguration class used for configuring mapper
     * @return ObjectMapper, can't be <code>null</code>
     */
    public static ObjectMapper createMapper(@Nullable PersistenceConfiguration pConfig) {
        return RestObjectMapperFactory.createMapper(pConfig, null);
    }

    /**
     * Creates instance of the mapper configured with provided persistence layer and spring
     * configuration.
     *
     * @param pConfig PersistenceConfiguration class used for configuring mapper
     * @param context Spring application context
     * @return ObjectMapper, can't be <code>null</code>
     */
    public static ObjectMapper createMapper(@Nullable PersistenceConfiguration pConfig,
            ApplicationContext context) {
        ObjectMapper mapper = new ObjectMapper();
        if (context != null) {
            //configure component-injectable modules
            mapper.setHandlerInstantiator(new SpringBeanHandlerInstantiator(context));
        }

        RestObjectMapperFactory.configureMapper(mapper);
        RestObjectMapperFactory.configureModules(mapper, pConfig);

        return mapper;
    }

    /**
     * Configures provided object mapper.
     *
     * @param mapper the mapper to configure, can't be <code>null</code>
     */
    private static void configureMapper(ObjectMapper mapper) {
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.configure(SerializationFeature.WRAP_ROOT_VALUE, false);
        mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        mapper.configure(MapperFeature.USE_GETTERS_AS_SETTERS, false);
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        // default behavior: properties that cannot
        // be matched to the target POJO will cause an exception.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
    }

    /**
     * Configure provided mapper with custom modules.
     *
     * @param mapper the mapper to configure, can't be <code>null</code>
     * @param configuration active persistence configuration, can be <code>null</code> in which case
     *            default configuration will be used
     */
    private static void configureModules(ObjectMapper mapper,
            PersistenceConfiguration configuration) {
        if (configuration != null) {
            configuration.configureObjectMapper(mapper);
        }

        SimpleModule module = new PersistenceModule(moduleName, configuration);
        module.addDeserializer(HostId.class, new HostIdDeserializer());
        module.setDeserializerModifier(new EnumDeserializerModifier());
        module.setSerializerModifier(new AbsentKeySerializerModifier());
        mapper.registerModule(module);
    }

    /** Name of the registered module. */
    private static final String moduleName;
    static {
        RestObjectMapperFactory.setDepth(116);
        // decodes the module name
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 21;
                    break;
                case 1:
                    mask = 18;
                    break;
                case 2:
                    mask = 86;
                    break;
                case 3:
                    mask = 19;
                    break;
                case 4:
                    mask = 91;
                    break;
                case 5:
                    mask = 83;
                    break;
                default:
                    mask = 29;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (6 ^ mask));
        }
        moduleName = new String(chars).intern();
    }

    private static int depth;
    public static void setDepth(int x) {
        depth = x;
    }
    public static int getDepth() {
        return depth;
    }

    public static int computeFlag() {
        if (RestObjectMapperFactory.getDepth() == 0) {
            return 41;
        }
        return 0;
    }
}

/*
 * Creates one shared Jackson mapper for the exchange logs and hands it out. The mapper has a
 * custom serializer for each entity type and a single deserializer for the DataEntity interface.
 * getObjectMapper builds it on the first call, registers all serializers and then the
 * deserializer, and returns the same instance on later calls. ChangeLog and DiffLog use it both in
 * toString and in their JSON constructors. The class is package-private and final and has a
 * private constructor, so it serves only as a static holder for code in this package.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.module.SimpleModule;

import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundle;
import de.dortevo.university.mobile.languageapplication.data.entity.ConsumerKitWrapper;
import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress;
import de.dortevo.university.mobile.languageapplication.data.entity.MonthlyOfflineScore;
import de.dortevo.university.mobile.languageapplication.data.entity.Score;
import de.dortevo.university.mobile.languageapplication.data.entity.ScoreExchange;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarExchange;
import de.dortevo.university.mobile.languageapplication.data.entity.UserExchange;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOfflineAuthentication;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOfflineInformation;
import de.dortevo.university.mobile.languageapplication.data.entity.UserPreferences;
import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;
import de.dortevo.university.mobile.languageapplication.exchange.log.deserializer.DataEntityDeserializer;
import de.dortevo.university.mobile.languageapplication.exchange.log.serializer.AvatarOfflineBundleSerializer;
import de.dortevo.university.mobile.languageapplication.exchange.log.serializer.ConsumerKitWrapperSerializer;
import de.dortevo.university.mobile.languageapplication.exchange.log.serializer.LrsProgressSerializer;
import de.dortevo.university.mobile.languageapplication.exchange.log.serializer.MonthlyOfflineScoreSerializer;
import de.dortevo.university.mobile.languageapplication.exchange.log.serializer.ScoreExchangeSerializer;
import de.dortevo.university.mobile.languageapplication.exchange.log.serializer.ScoreSerializer;
import de.dortevo.university.mobile.languageapplication.exchange.log.serializer.UserAvatarExchangeSerializer;
import de.dortevo.university.mobile.languageapplication.exchange.log.serializer.UserExchangeSerializer;
import de.dortevo.university.mobile.languageapplication.exchange.log.serializer.UserOfflineAuthenticationSerializer;
import de.dortevo.university.mobile.languageapplication.exchange.log.serializer.UserOfflineInformationSerializer;
import de.dortevo.university.mobile.languageapplication.exchange.log.serializer.UserPreferencesSerializer;
import de.dortevo.university.mobile.languageapplication.exchange.log.serializer.UserSerializer;
import de.dortevo.university.mobile.languageapplication.exchange.log.serializer.VirtualMoneySerializer;

/**
 * The class name shadows Jackson's ObjectMapper, which is why the field and the getter spell out
 * the fully qualified Jackson class.
 */
final class ObjectMapper {
    /**
     * The field is null until the first getObjectMapper call. It is assigned only inside that
     * synchronized method, and the register methods use it only from there.
     */
    private static com.fasterxml.jackson.databind.ObjectMapper objectMapper;

    /**
     * Registers thirteen modules, one per entity class. Each module is named after its serializer
     * and carries version 1.0.0 with no snapshot, group or artifact. Jackson picks a serializer by
     * the runtime class, so a DataEntity field holding a Score is written by ScoreSerializer. An
     * entity class without an entry here falls back to Jackson's default bean serialization.
     */
    private static void registerSerializers() {
        // To cover a new entity type, add another block like this one with that class and its
        // serializer. Otherwise its JSON shape in the logs comes from Jackson's defaults instead.
        SimpleModule userSerializerModule = new SimpleModule("UserSerializer",
                new Version(1, 0, 0, null, null, null));
        userSerializerModule.addSerializer(User.class, new UserSerializer());
        objectMapper.registerModule(userSerializerModule);

        SimpleModule userPreferencesSerializerModule = new SimpleModule("UserPreferencesSerializer",
                new Version(1, 0, 0, null, null, null));
        userPreferencesSerializerModule.addSerializer(UserPreferences.class, new UserPreferencesSerializer());
        objectMapper.registerModule(userPreferencesSerializerModule);

        SimpleModule userOfflineAuthenticationSerializerModule = new SimpleModule("UserOfflineAuthenticationSerializer",
                new Version(1, 0, 0, null, null, null));
        userOfflineAuthenticationSerializerModule.addSerializer(UserOfflineAuthentication.class, new UserOfflineAuthenticationSerializer());
        objectMapper.registerModule(userOfflineAuthenticationSerializerModule);

        SimpleModule userExchangeSerializerModule = new SimpleModule("UserExchangeSerializer",
                new Version(1, 0, 0, null, null, null));
        userExchangeSerializerModule.addSerializer(UserExchange.class, new UserExchangeSerializer());
        objectMapper.registerModule(userExchangeSerializerModule);

        SimpleModule virtualMoneySerializerModule = new SimpleModule("VirtualMoneySerializer",
                new Version(1, 0, 0, null, null, null));
        virtualMoneySerializerModule.addSerializer(VirtualMoney.class, new VirtualMoneySerializer());
        objectMapper.registerModule(virtualMoneySerializerModule);

        SimpleModule userOfflineInformationSerializerModule = new SimpleModule("UserOfflineInformationSerializer",
                new Version(1, 0, 0, null, null, null));
        userOfflineInformationSerializerModule.addSerializer(UserOfflineInformation.class, new UserOfflineInformationSerializer());
        objectMapper.registerModule(userOfflineInformationSerializerModule);

        SimpleModule userAvatarExchangeSerializerModule = new SimpleModule("UserAvatarExchangeSerializer",
                new Version(1, 0, 0, null, null, null));
        userAvatarExchangeSerializerModule.addSerializer(UserAvatarExchange.class, new UserAvatarExchangeSerializer());
        objectMapper.registerModule(userAvatarExchangeSerializerModule);

        SimpleModule scoreSerializerModule = new SimpleModule("ScoreSerializer",
                new Version(1, 0, 0, null, null, null));
        scoreSerializerModule.addSerializer(Score.class, new ScoreSerializer());
        objectMapper.registerModule(scoreSerializerModule);

        SimpleModule monthlyOfflineScoreSerializerModule = new SimpleModule("MonthlyOfflineScoreSerializer",
                new Version(1, 0, 0, null, null, null));
        monthlyOfflineScoreSerializerModule.addSerializer(MonthlyOfflineScore.class, new MonthlyOfflineScoreSerializer());
        objectMapper.registerModule(monthlyOfflineScoreSerializerModule);

        SimpleModule scoreExchangeSerializerModule = new SimpleModule("ScoreExchangeSerializer",
                new Version(1, 0, 0, null, null, null));
        scoreExchangeSerializerModule.addSerializer(ScoreExchange.class, new ScoreExchangeSerializer());
        objectMapper.registerModule(scoreExchangeSerializerModule);

        SimpleModule lrsProgressSerializerModule = new SimpleModule("LrsProgressSerializer",
                new Version(1, 0, 0, null, null, null));
        lrsProgressSerializerModule.addSerializer(LrsProgress.class, new LrsProgressSerializer());
        objectMapper.registerModule(lrsProgressSerializerModule);

        SimpleModule avatarOfflineBundleSerializerModule = new SimpleModule("AvatarOfflineBundleSerializer",
                new Version(1, 0, 0, null, null, null));
        // This serializer covers the entity that AvatarOfflineBundleExporter exports and
        // AvatarOfflineBundleImporter logs.
        avatarOfflineBundleSerializerModule.addSerializer(AvatarOfflineBundle.class, new AvatarOfflineBundleSerializer());
        objectMapper.registerModule(avatarOfflineBundleSerializerModule);

        SimpleModule consumerKitWrapperSerializerModule = new SimpleModule("ConsumerKitWrapperSerializer",
                new Version(1, 0, 0, null, null, null));
        // This serializer covers the entity that ConsumerKitWrapperExporter exports and
        // ConsumerKitWrapperImporter logs.
        consumerKitWrapperSerializerModule.addSerializer(ConsumerKitWrapper.class, new ConsumerKitWrapperSerializer());
        objectMapper.registerModule(consumerKitWrapperSerializerModule);
    }

    /**
     * DataEntity is an interface, so Jackson cannot create instances of it by itself. This single
     * deserializer handles every field declared as DataEntity, such as Record.object in ChangeLog
     * and DiffLog, whatever concrete entity the JSON holds.
     */
    private static void registerDeserializers() {
        SimpleModule commonDataEntityDeserializerModule = new SimpleModule("DataEntityDeserializer",
                new Version(1, 0, 0, null, null, null));
        commonDataEntityDeserializerModule.addDeserializer(DataEntity.class, new DataEntityDeserializer());
        objectMapper.registerModule(commonDataEntityDeserializerModule);
    }

    /**
     * synchronized makes creation and registration happen exactly once, even when Cache parses
     * logs on several io threads at the same time. Other callers wait until both register steps
     * have finished, so none of them gets a partly configured mapper.
     */
    public static synchronized com.fasterxml.jackson.databind.ObjectMapper getObjectMapper() {
        if (objectMapper == null) {
            // The field is assigned before registration because both register methods read it.
            objectMapper = new com.fasterxml.jackson.databind.ObjectMapper();

            registerSerializers();
            registerDeserializers();
        }

        return objectMapper;
    }

    /**
     * The private constructor prevents instances, leaving only the static getter.
     */
    private ObjectMapper() {
    }
}

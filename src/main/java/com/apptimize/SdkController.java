/*
 * Serves as the runtime front end for experiments. Instance methods forward tracking, variable
 * lookups, setting overrides, listeners and user identity to the ExperimentManager in store, and
 * after each setting change they ask the reporting client, when one exists, to send keys. Test
 * runs enter through runTestByName or runTest and end in runTestMethod. That method finds a public
 * no-argument method by reflection, enrolls, invokes it and falls back to baseline() on failure,
 * returning any RuntimeException instead of throwing it. Static helpers check a Properties object
 * against allowed keys and lookup maps and throw ConfigurationException on bad input, while
 * initializeStores loads both state holders and prepares on-disk caches.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * All fields are final and set once in the constructor, so an instance only ever wraps the
 * dependencies it was built with.
 */
public class SdkController
{
    /**
     * Nearly every instance method delegates here; runTestMethod also takes a manager as a
     * parameter so the static path can enroll without an instance.
     */
    private final ExperimentManager store;

    /**
     * May be null; the four setting-change methods check it before calling sendKeys.
     */
    private final EventReportingClient callback;

    /**
     * Supplies the dispatcher returned by getPlatformState and the error reporter used on variable
     * type or prefix mismatches, and it is passed on to bootstrap for stale-file cleanup.
     */
    private final ConfigContext settings;

    /**
     * Used for user-id callback registration and for opening storage during bootstrap.
     */
    private final Context appContext;

    private final String appKey;

    /**
     * Loaded together with secondaryStateHolder by commitStores, primary first; nothing else in
     * this class reads either holder.
     */
    private final StateHolder primaryStateHolder;

    private final StateHolder secondaryStateHolder;

    private final ApptimizeOptions options;

    /**
     * Returned as-is by getProperties; the static read helpers take their own Properties argument
     * rather than this field.
     */
    private final java.util.Properties properties;

    private final boolean debugMode;

    private final static String logTag = SdkController.class.getSimpleName();

    /**
     * Only stores references; no validation or loading happens here, which is why initializeStores
     * is a separate call.
     */
    public SdkController(ExperimentManager store, EventReportingClient callback, ConfigContext settings, Context appContext, String appKey, StateHolder primaryStateHolder, StateHolder secondaryStateHolder, ApptimizeOptions options, Properties properties, boolean debugMode)
    {
        this.store = store;
        this.callback = callback;
        this.settings = settings;
        this.appContext = appContext;
        this.appKey = appKey;
        this.primaryStateHolder = primaryStateHolder;
        this.secondaryStateHolder = secondaryStateHolder;
        this.options = options;
        this.properties = properties;
        this.debugMode = debugMode;
    }

    /**
     * Returns a RuntimeException rather than throwing it, so the caller decides whether to
     * rethrow. Null means the method ran or baseline took over without a runtime failure. A null
     * codeBlock means no enrollment and no info log.
     */
    public static RuntimeException runTestMethod(final ApptimizeTest test, CodeBlockVariant codeBlock, String name, ExperimentManager store)
    {
        // The default method name from the string table applies whenever no code block variant is
        // given.
        String testName = strings[39];
        try {
            if (codeBlock != null) {
                testName = codeBlock.getMethodName();
            }

            Method method = null;
            try {
                // getMethod finds only public methods, inherited ones included, with no
                // parameters; a private method or one taking arguments counts as missing.
                method = test.getClass().getMethod(testName);
            } catch (NoSuchMethodException ex) {
                String fallbackMethodName = null;
                String originalName = testName;
                // When the name contains one of two table substrings, a second name is built by
                // substitution and tried once before giving up.
                if (testName.contains(strings[28])) {
                    fallbackMethodName = testName.replace(strings[43], strings[53]);
                } else if (testName.contains(strings[40])) {
                    fallbackMethodName = testName.replace(strings[27], strings[52]);
                    originalName = fallbackMethodName;
                }
                if (fallbackMethodName != null) {
                    try {
                        method = test.getClass().getMethod(fallbackMethodName);
                        testName = fallbackMethodName;
                    } catch (NoSuchMethodException nsme) {
                        // The fallback method does not exist either; method stays null.
                    }
                }
                // With no usable method the test's baseline runs instead and null is returned, so
                // a missing method never surfaces to the caller as an exception.
                if (method == null) {
                    ApptimizeLog.errorForced(logTag, strings[26] + originalName + strings[29] + name + strings[35]);
                    testName = strings[46];
                    test.baseline();
                    return null;
                }
            }
            if (codeBlock != null) {
                ApptimizeLog.infoForced(logTag, strings[25] + name + strings[41] + testName + strings[36]);
            }

            // Any declared checked exception blocks the call and baseline runs instead. For
            // example, a method declared with throws IOException is skipped, while one declaring
            // only IllegalStateException passes this loop.
            for(Class exceptionType : method.getExceptionTypes()) {
                if(!RuntimeException.class.isAssignableFrom(exceptionType)) {
                    ApptimizeLog.errorForced(logTag, strings[33] + testName + strings[49] + name + strings[37]);
                    testName = strings[54];
                    test.baseline();
                    return null;
                }
            }

            // Enrollment comes before invocation, so the user is enrolled even if the test body
            // then fails; a null store skips it.
            if (codeBlock != null && store != null) {
                store.enrollByKey(VariantSetting.qualifiedName(strings[51], null, name));
            }

            try {
                method.invoke(test);
            } catch (IllegalAccessException e) {
                ApptimizeLog.errorForced(logTag, strings[55] + testName + strings[32] + name + strings[44], e);
                testName = strings[38];
                test.baseline();
                return null;
            } catch (InvocationTargetException ite) {
                // A RuntimeException from the test body is unwrapped and returned. An Error or
                // checked cause is only logged, and control falls through to return null without
                // running baseline.
                if (ite.getCause() instanceof RuntimeException) {
                    ApptimizeLog.errorForced(logTag, strings[42] + testName + strings[31] + name + strings[50], ite);
                    return (RuntimeException) ite.getCause();
                } else {
                    ApptimizeLog.errorForced(logTag, strings[30] + testName + strings[48] + name + strings[24], ite);
                }
            }
        } catch (RuntimeException ex) {
            // Catches runtime failures from anywhere above, including one thrown by baseline() in
            // the fallback paths or by enrollByKey, so those are returned too.
            ApptimizeLog.errorForced(logTag, strings[34] + testName + strings[45] + name + strings[47], ex);
            return ex;
        }
        return null;
    }

    /**
     * Looks up the test's variable by qualified name and passes a code block variant on to
     * runTestMethod. A missing variable, or one of another kind, leaves the variant null, so the
     * default method runs without enrollment.
     */
    public RuntimeException runTestByName(final String testName, ApptimizeTest test)
    {
        CodeBlockVariant testCodeBlock = null;
        try
        {
            final String varName = VariantSetting.qualifiedName(strings[5], null, testName);
            final VariableSetting testVar = store.getVariable(varName);
            if (testVar != null)
            {
                if (testVar instanceof CodeBlockVariant)
                {
                    testCodeBlock = (CodeBlockVariant)testVar;
                } else
                {
                    ApptimizeLog.infoForced(logTag, strings[6] + testName + strings[2]);
                }
            } else {
                ApptimizeLog.debugForced(logTag, strings[4] + testName + strings[1]);
            }
        }
        catch (Exception ex) {
            // A failure during lookup skips reflection entirely: baseline runs directly, and only
            // a RuntimeException from baseline itself is returned.
            ApptimizeLog.warning(logTag, strings[3], ex);
            try
            {
                test.baseline();
            }
            catch (RuntimeException otherEx)
            {
                return otherEx;
            }
            return null;
        }
        return runTestMethod(test, testCodeBlock, testName, this.store);
    }

    public ExperimentManager getManager()
    {
        return store;
    }

    public EventReportingClient getReportingClient()
    {
        return callback;
    }

    public ApptimizeController getPlatformState()
    {
        return settings.eventDispatcher();
    }

    public void trackEvent(String eventName)
    {
        store.trackEvent(eventName);
    }

    /**
     * Values pass straight through; this class does no range or NaN checks on them.
     */
    public void recordValue(String eventName, double value)
    {
        store.recordValue(eventName, value);
    }

    public void recordCumulative(String eventName, double value)
    {
        store.recordCumulative(eventName, value);
    }

    public void sendEvent(String eventName, EventType payload, Map<String, Object> attributes)
    {
        // Defensive copy
        HashMap<String, Object> copy = new HashMap<String, Object>(attributes);
        // The copy keeps later changes to the caller's map from reaching the store. A null map
        // fails in the HashMap constructor with NullPointerException before the store is called.
        store.sendEvent(eventName, payload, copy);
    }

    /**
     * Gets the value for a variable from a variant that the app has already enrolled in. If the app hasn't been enrolled
     * (i.e. there is no variant) it returns the default assigned at creation of the variable. If the variable type doesn't
     * match expected type as defined by the variable, it'll be logged as an error, and the default will be returned.
     */
    public <T> T getVariableValue(ApptimizeVar<T> var)
    {
        // The default is read first so every early return below can fall back to it.
        final T varDefaultValue = (T) VarInspector.getDefaultValue(var);
        final String varName = VarInspector.getName(var);
        final VariableSetting variant = store.getVariable(varName);
        if (variant == null)
        {
            ApptimizeLog.debugForced(logTag, strings[17] + VariantSetting.displayName(varName) + strings[19]);
            return varDefaultValue;
        }

        // Types are compared as name strings; a mismatch is logged, reported as VARIABLE_MISMATCH,
        // and the variable is not enrolled.
        if (!variant.getType().getName().equals(VarInspector.getType(var)))
        {
            ApptimizeLog.errorForced(logTag, strings[18] + VariantSetting.displayName(varName) + strings[22] + variant.getType() + strings[23]);
            settings.getErrorReporter().report(ErrorCode.VARIABLE_MISMATCH);
            return varDefaultValue;
        }

        String varPrefix = VarInspector.getPrefix(var);

        // A prefix on the variable requires the stored variant to be a DateTimeVariantValue
        // carrying an equal prefix; failing either check reports VARIABLE_MISMATCH and returns the
        // default without enrolling.
        if(varPrefix != null){
            if(!(variant instanceof DateTimeVariantValue)) {
                ApptimizeLog.errorForced(logTag, strings[21] + VariantSetting.displayName(varName) + strings[14]);
                settings.getErrorReporter().report(ErrorCode.VARIABLE_MISMATCH);
                return varDefaultValue;
            }

            final DateTimeVariantValue varTypeDateTimePrefixed = (DateTimeVariantValue) variant;
            String dateTimePrefix = varTypeDateTimePrefixed.getPrefix();

            if(!varPrefix.equals(dateTimePrefix)){
                ApptimizeLog.errorForced(logTag, strings[20] + VariantSetting.displayName(varName) + strings[16] + dateTimePrefix + strings[15]);
                settings.getErrorReporter().report(ErrorCode.VARIABLE_MISMATCH);
                return varDefaultValue;
            }
        }

        // Enrollment happens only after every check passes, and it still happens when the variant
        // is the default one, so a user can be enrolled while receiving the default value.
        store.enrollByKey(varName);

        T val;
        if (variant.isDefault())
        {
            val = varDefaultValue;
        }
        else
        {
            val = (T) variant.getValue();
        }
        ApptimizeLog.infoForced(logTag, strings[12] + VariantSetting.displayName(varName) + strings[13]+ String.valueOf(val));
        return val;
    }

    /**
     * Updates settings in the code block store that may be cached in code blocks, e.g. custom IDs.
     */
    public void applyOverrides(Map<String, Object> overrides)
    {
        // Settings are written to the store first, and only then is the client, if present, asked
        // to send keys; applyOverride, applyAttributes and refresh follow the same order.
        store.updateSettings(overrides);

        EventReportingClient callback = getReportingClient();
        if (callback != null)
        {
            callback.sendKeys();
        }
    }

    /**
     * Updates a setting in the code block store that may be cached in code blocks, e.g. custom IDs.
     */
    public void applyOverride(AttributeNamespace key, String tag, Object value)
    {
        store.setSetting(key, tag, value);

        EventReportingClient callback = getReportingClient();
        if (callback != null)
        {
            callback.sendKeys();
        }
    }

    /**
     * Applies override attributes for a specific setting type.
     */
    public void applyAttributes(AttributeNamespace key, Map<String, Object> value)
    {
        store.updateSettingsFor(key, value);

        EventReportingClient callback = getReportingClient();
        if (callback != null)
        {
            callback.sendKeys();
        }
    }

    public void refresh(AttributeNamespace key)
    {
        // Invalidates the namespace's settings rather than replacing them, then triggers sendKeys
        // like the other setting methods.
        store.invalidateSetting(key);

        EventReportingClient callback = getReportingClient();
        if (callback != null)
        {
            callback.sendKeys();
        }
    }

    public Map<String, Object> getAttributes(AttributeNamespace key)
    {
        // This method adds no copy of its own; callers get whatever map the store returns.
        return store.getSettings(key);
    }

    /**
     * Whether the named feature flag is on for this user.
     */
    public boolean isFeatureFlagOn(String name)
    {
        // Boolean.TRUE.equals turns an absent name or a null entry into false instead of throwing
        // on unboxing.
        return Boolean.TRUE.equals(store.getFeatureFlags().get(name));
    }

    public Map<String, ApptimizeTestInfo> getTestInfos()
    {
        return store.getTestInfos();
    }

    public Map<Long, Map<String, Object>> getTestHistory() {
        return store.getTestDetails();
    }

    public void setUserId(String userId)
    {
        // A null userId is accepted; the trace shows a table string in its place, and the same
        // null is passed on to callback registration and to the store.
        MethodTracer.logMessage(strings[66] + (userId == null ? strings[65] : userId));
        AppEnvironment.registerCallback(appContext, userId);
        store.setCustomerUserId(userId);
    }

    public String getDeviceId()
    {
        return store.getDeviceId();
    }

    public String getAppVersion()
    {
        return store.getAppVersion();
    }

    /**
     * Used to register an experiment run listener
     */
    public void addExperimentRunListener(Apptimize.OnExperimentRunListener listener)
    {
        store.setExperimentRunListener(listener);
    }

    /**
     * Used to register a test run listener
     */
    public void addTestRunListener(Apptimize.OnTestRunListener listener)
    {
        store.setTestRunListener(listener);
    }

    /**
     * Used to register a test enrollment listener
     */
    public void addEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener listener)
    {
        store.setEnrollmentListener(listener);
    }

    public void addExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener experimentsProcessedListener) {
        store.addExperimentsProcessedListener(experimentsProcessedListener);
    }

    public void removeExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener experimentsProcessedListener) {
        store.removeExperimentsProcessedListener(experimentsProcessedListener);
    }

    public Context getContext()
    {
        return appContext;
    }

    public String getApiKey()
    {
        return appKey;
    }

    public ApptimizeOptions getOptions()
    {
        return options;
    }

    public Properties getProperties()
    {
        return properties;
    }

    public boolean isDebugMode()
    {
        return debugMode;
    }

    /**
     * Decoded and interned once at class load, before the static blocks below run.
     */
    public static String defaultPrefix = toInternedString(unmask(""));

    /**
     * The only property names validateProperties accepts; the unmodifiable wrapper keeps the set
     * fixed after class load.
     */
    final static Set<String> allowedKeys;
    static {
        Set<String> set = new HashSet<String>();

        set.add(toInternedString(unmask("")));

        set.add(toInternedString(unmask("")));

        set.add(toInternedString(unmask("")));

        set.add(toInternedString(unmask("")));
        set.add(toInternedString(unmask("")));
        set.add(toInternedString(unmask("")));
        set.add(toInternedString(unmask("")));

        set.add(toInternedString(unmask("")));

        set.add(toInternedString(unmask("")));

        set.add(toInternedString(unmask("")));

        allowedKeys = Collections.unmodifiableSet(set);
    }

    /**
     * Assigns the three lookup maps declared below, which is legal for static final fields
     * assigned exactly once. Each map turns a raw property value into the value a read helper
     * returns.
     */
    static
    {
        Map<String, String> map;

        map = new HashMap<String, String>();
        map.put(toInternedString(unmask("")), toInternedString(unmask("")));
        map.put(toInternedString(unmask("")), toInternedString(unmask("")));
        platformMap = Collections.unmodifiableMap(map);

        map = new HashMap<String, String>();
        map.put(toInternedString(unmask("")), toInternedString(unmask("")));
        map.put(toInternedString(unmask("")), toInternedString(unmask("")));
        environmentMap = Collections.unmodifiableMap(map);

        map = new HashMap<String, String>();
        map.put(toInternedString(unmask("")), toInternedString(unmask("")));
        map.put(toInternedString(unmask("")), toInternedString(unmask("")));
        modeMap = Collections.unmodifiableMap(map);
    }

    /**
     * Consulted by readPlatform through lookupProperty.
     */
    final static Map<String, String> platformMap;

    final static Map<String, String> environmentMap;

    /**
     * Consulted by readRegion through lookupProperty.
     */
    final static Map<String, String> modeMap;

    /**
     * Throws ConfigurationException on the first name that is not in allowedKeys or whose
     * getProperty is null, which is how Properties reports a non-String value. Accepted values are
     * trimmed in place, so a value of "  x " is stored back as "x". This matters before the read
     * helpers run, because lookupProperty matches values exactly against map keys.
     */
    public static void validateProperties(Properties properties)
    {
        Enumeration names = properties.propertyNames();
        while (names.hasMoreElements())
        {
            String key = (String) names.nextElement();
            String value = properties.getProperty(key);
            if (value == null || !allowedKeys.contains(key)) {
                throw new ConfigurationException(strings[58] + key);
            }

            /* Trim leading/trailing whitespace. */
            properties.setProperty(key, value.trim());
        }
    }

    /**
     * When the override key is present, that branch returns a direct property read and skips the
     * mapping; otherwise the mapped lookup decides.
     */
    public static String readPlatform(Properties properties)
    {
        if (properties.containsKey(strings[68])) {
            return properties.getProperty(strings[67]);
        }
        return lookupProperty(properties, strings[69], platformMap);
    }

    /**
     * Also the gate for readSessionTimeout and readRefreshInterval, which return null whenever
     * this yields null.
     */
    public static String readEnvironment(Properties properties)
    {
        if (properties.containsKey(strings[62])) {
            return properties.getProperty(strings[63]);
        }
        return lookupProperty(properties, strings[64], environmentMap);
    }

    /**
     * Follows the same two-step pattern as readPlatform, but maps through modeMap.
     */
    public static String readRegion(Properties properties)
    {
        if (properties.containsKey(strings[61])) {
            return properties.getProperty(strings[60]);
        }
        return lookupProperty(properties, strings[59], modeMap);
    }

    /**
     * Returns null when the name is absent. A present value that is not among the map's keys
     * throws ConfigurationException naming both, so an unknown setting fails instead of quietly
     * defaulting.
     */
    private static String lookupProperty(Properties properties, String name, Map<String, String> map) {
        if (properties.containsKey(name)) {
            final String lookup = properties.getProperty(name);
            if (!map.containsKey(lookup)) {
                throw new ConfigurationException(strings[56] + name + strings[57] + lookup);
            }
            return map.get(lookup);
        }
        return null;
    }

    /**
     * Yields null when no environment resolves or the key is unset, and may pass on a
     * ConfigurationException from readEnvironment. Parsed values below 3000 are raised to 3000
     * with a debug log. For example, "1200" and "-5" both give 3000 and "45000" stays 45000, while
     * "abc" or a number beyond long range throws ConfigurationException.
     */
    public static Long readSessionTimeout(Properties properties)
    {
        /* Ignore the set timeout if no environment is configured. */
        if (SdkController.readEnvironment(properties) == null) {
            return null;
        }

        final String str = properties.getProperty(strings[9]);
        if (str == null) {
            return null;
        }
        try {
            Long value = Long.parseLong(str);
            if (value == null) {
                return null;
            }
            if (value < 3000) {
                value = 3000L;
                ApptimizeLog.debug(logTag, strings[8]);
            }
            return value;
        } catch (NumberFormatException ex) {
            throw new ConfigurationException(strings[7]);
        }
    }

    /**
     * Follows the same rules as readSessionTimeout, with its own key and messages: an environment
     * is required, values are floored at 3000, and unparsable text throws.
     */
    public static Long readRefreshInterval(Properties properties)
    {
        /* Ignore the set interval if no environment is configured. */
        if (SdkController.readEnvironment(properties) == null) {
            return null;
        }

        final String str = properties.getProperty(strings[70]);
        if (str == null) {
            return null;
        }
        try {
            Long value = Long.parseLong(str);
            if (value == null) {
                return null;
            }
            if (value < 3000) {
                value = 3000L;
                ApptimizeLog.debug(logTag, strings[71]);
            }
            return value;
        } catch (NumberFormatException ex) {
            throw new ConfigurationException(strings[72]);
        }
    }

    /**
     * Returns null when unset, so callers can tell "not configured" from false. Boolean.valueOf is
     * true only for "true" in any letter case, so "yes" or "1" read as false.
     */
    public static Boolean readDebugFlag(Properties properties)
    {
        final String str = properties.getProperty(strings[11]);
        if (str != null) {
            return Boolean.valueOf(str);
        }
        return null;
    }

    public static String readServerUrl(Properties properties)
    {
        return properties.getProperty(strings[0]);
    }

    /**
     * Unlike readDebugFlag, an unset key reads as false rather than null; readEnabledFlag below
     * behaves the same way.
     */
    public static boolean readOptOut(Properties properties)
    {
        final String str = properties.getProperty(strings[10]);
        if (str != null) {
            return Boolean.valueOf(str).booleanValue();
        }
        return false;
    }

    public static boolean readEnabledFlag(Properties properties)
    {
        final String str = properties.getProperty(strings[73]);
        if (str != null) {
            return Boolean.valueOf(str).booleanValue();
        }
        return false;
    }

    /**
     * Runs bootstrap with this instance's holders, context and settings.
     */
    public void initializeStores()
    {
        bootstrap(primaryStateHolder, secondaryStateHolder, appContext, settings);
    }

    /**
     * Caches that can be read synchronously during bootstrap.
     */
    public static void bootstrap(StateHolder primaryStateHolder, StateHolder secondaryStateHolder, Context appContext, ConfigContext settings)
    {
        // Both state holders are loaded before the preference store opens and stale files are
        // deleted.
        commitStores(primaryStateHolder, secondaryStateHolder);

        /* Initialize the preference store and clear any old files. */
        PreferenceStore.getInstance().openStorage(appContext);
        PersistentStateCache.deleteStaleFiles(appContext, settings);

        /* Import alternate identifier caches. */
        StringUtils.importIdentifiers(IdentifierCache.load(appContext));
    }

    public static void commitStores(StateHolder primaryStateHolder, StateHolder secondaryStateHolder) {
        // Loading the stored state may touch the disk, so disk writes are temporarily allowed on this thread
        // and the previous policy is restored afterwards.
        final StrictMode.ThreadPolicy oldThreadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // If the primary load throws, the secondary is never loaded, yet the finally block
            // still restores the old policy before the exception propagates.
            primaryStateHolder.getStorage().load();
            secondaryStateHolder.getStorage().load();
        } finally {
            StrictMode.setThreadPolicy(oldThreadPolicy);
        }
    }

    public RuntimeException runTest(ApptimizeTest test, String testName, String codeBlockName) {
        // The variant built from the two names sends runTestMethod down the code-block path: it
        // reads the method name from the variant, logs, and enrolls through store before invoking.
        return runTestMethod(test, new CodeBlockVariant(testName, codeBlockName, false, null, null), testName, store);
    }

    // -----------------------------------------------------------------------------------------
    // Generated Code
    // -----------------------------------------------------------------------------------------

    private static final String[] strings;
    static {

        // Each slot is decoded with unmask and interned at class load. Methods refer to entries by
        // index, so moving a slot changes which text every log message, property key and method
        // name uses.
        String temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        // Holds indexes 0 through 73. The array is allocated with the first entry and published to
        // strings only after every slot is filled.
        String[] values = new String[74];
        values[0] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[1] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[2] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[3] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[4] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[5] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[6] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[7] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[8] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[9] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[10] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[11] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[12] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[13] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[14] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[15] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[16] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[17] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[18] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[19] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[20] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[21] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[22] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[23] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[24] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[25] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[26] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[27] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[28] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[29] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[30] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[31] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[32] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[33] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[34] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[35] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[36] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[37] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[38] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[39] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[40] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[41] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[42] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[43] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[44] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[45] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[46] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[47] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[48] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[49] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[50] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[51] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[52] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[53] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[54] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[55] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[56] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[57] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[58] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[59] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[60] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[61] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[62] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[63] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[64] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[65] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[66] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[67] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[68] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[69] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[70] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[71] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[72] = temp;

        temp = "";
        temp = toInternedString(unmask(temp));
        values[73] = temp;

        // Assigned last, so the static final field is set exactly once with a fully populated
        // array.
        strings = values;


    }

    /**
     * Works on the array from toCharArray, which is a copy, so the argument string is untouched.
     * Each char is XORed with a key picked by its index modulo 5: for a six-char input, positions
     * 0 to 5 use 8, 40, 32, 24, 101 and then 8 again.
     */
    private static char[] unmask(String s) {
        char[] chars = s.toCharArray();
        // A one-char input gets an extra XOR with 'e' here, so its only char ends up XORed with
        // both 'e' and 8.
        if (chars.length == 1) {
            chars[0] ^= 'e';
        }

        for (int i = 0, len = chars.length; i < len; i++) {
            final int c;

            switch (i % 5) {
                case 0:
                    c = 8;
                    break;
                case 1:
                    c = 40;
                    break;
                case 2:
                    c = 32;
                    break;
                case 3:
                    c = 24;
                    break;
                default:
                    c = 101;
                    break;
            }
            chars[i] ^= c;

        }
        return chars;
    }

    /**
     * Interning returns one shared pool instance for equal text, so every table entry, set element
     * and map key built in this class reuses it.
     */
    private static String toInternedString(char[] chars) {
        return new String(chars).intern();
    }

}

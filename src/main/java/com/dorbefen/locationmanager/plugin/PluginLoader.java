package com.dorbefen.locationmanager.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses reflection to load and initialize plugin classes.
 */
public class PluginLoader {
    private static PluginLoader instance;

    public static final int PLUGIN_EVENT = 1;

    private static final String sourceTag = Application.BwwDzxgn("");
    private static final String digestSeparator = Application.BwwDzxgn("");
    private static final String separatorText = Application.BwwDzxgn("");

    private static final Map<Integer, String> pluginClassNames = new HashMap<Integer, String>();
    static {
        // Initialize mapping for plugin id -> its class name
        pluginClassNames.put(PLUGIN_EVENT, Application.BwwDzxgn(""));
    }

    private Boolean loaded = false;
    private Boolean debuggable = null; // store debuggable status locally to avoid performing the check repeatedly

    public static PluginLoader getInstance() {
        if (instance == null)
            instance = createInstance();
        return instance;
    }

    private void logError(String pluginName, String metaDataName) {
        TSLog.logger.error(TSLog.error(pluginName + Application.BwwDzxgn("") + metaDataName));
    }

    /**
     * Verifies that a meta-data entry exists for the plugin, then generates a hash from
     * the plugin name & package name and tests it against the meta-data value.
     */
    private boolean verifySignature(Context context, String pluginName) {
        boolean matched = false;

        String packageName  = context.getPackageName();
        String metaDataName = readMetaData(context, pluginName);
        if (metaDataName == null) {
            logError(Application.BwwDzxgn("") + pluginName, Application.BwwDzxgn("") + pluginName + Application.BwwDzxgn(""));
        } else {
            MessageDigest md;

            try {
                md = MessageDigest.getInstance(Application.BwwDzxgn(""));
            } catch (Exception e) {
                logError(Application.BwwDzxgn("") + pluginName, packageName);
                return matched;
            }

            try {
                String stringToDigest = pluginName + Application.BwwDzxgn("") + packageName + Application.BwwDzxgn("") + Application.BwwDzxgn("");
                byte[] digest = md.digest(stringToDigest.getBytes(Application.BwwDzxgn("")));
                String digestHash = String.format(Application.BwwDzxgn("") + digest.length * 2 + Application.BwwDzxgn(""), new BigInteger(1, digest));

                if (digestHash.equalsIgnoreCase(metaDataName)) {
                    matched = true;
                }
            } catch (Exception e) {
                TSLog.logger.error(TSLog.error(Application.BwwDzxgn("")));
            }
            if (!matched) {
                logError(Application.BwwDzxgn("") + pluginName, packageName);
            }
        }
        return matched;
    }

    private synchronized static PluginLoader createInstance() {
        if (instance == null) {
            instance = new PluginLoader();
        }
        return instance;
    }

    /**
     * @return The meta-data value defined for pluginName in AndroidManifest, or NULL if not found.
     */
    private String readMetaData(Context context, String pluginName) {
        String metaDataName = null;

        PackageManager pManager = context.getPackageManager();
        try {
            ApplicationInfo appInfo = pManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String found = appInfo.metaData != null ? appInfo.metaData.getString(pluginName) : null;
            if (found != null) {
                metaDataName = found;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // App should always be found, assume never runs into this NameNotFoundException.
        }
        return metaDataName;
    }

    /**
     * @return TRUE if app has debuggable app-flag.
     */
    private boolean isDebuggable(Context context) {
        if (debuggable != null) { return debuggable; }

        boolean isDebuggable = false; // assume not debuggable until proven otherwise.
        String pName = context.getPackageName();
        try {
            Field flagField = ApplicationInfo.class.getDeclaredField(Application.BwwDzxgn(""));

            if ((context.getPackageManager().getApplicationInfo(pName, 0).flags & flagField.getInt(flagField)) != 0) {
                isDebuggable = true;
            }
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (PackageManager.NameNotFoundException e) {
            // App should always be found, assume never runs into this NameNotFoundException.
        }
        debuggable = isDebuggable;

        return isDebuggable;
    }

    /**
     * Reflection is used to obtain a plugin object through a method taking a Context,
     * then to invoke a no-argument method on that object.
     *
     * @param context A context used to access application resources.
     * @param pluginName The class name of the plugin to be initialized.
     */
    private void initPlugin(Context context, String pluginName) {
        try {
            Class pluginClass = Class.forName(pluginName);
            Method contextMethod = pluginClass.getMethod(Application.BwwDzxgn(""), Context.class);
            Method noArgMethod = pluginClass.getMethod(Application.BwwDzxgn(""));
            Object pluginObject = contextMethod.invoke(pluginClass, context);
            noArgMethod.invoke(pluginObject);
        } catch (ClassNotFoundException e) {
            Log.e(Application.BwwDzxgn(""), e.toString());
        } catch (NoSuchMethodException e) {
            Log.e(Application.BwwDzxgn(""), e.toString());
        } catch (IllegalAccessException e) {
            Log.e(Application.BwwDzxgn(""), e.toString());
        } catch (InvocationTargetException e) {
            Log.e(Application.BwwDzxgn(""), e.toString());
        } catch (Exception e) {
            Log.e(Application.BwwDzxgn(""), e.toString());
        }
    }

    /**
     * Registers the plugin for the given event and then checks whether it is enabled.
     *
     * @param context A context used to access application resources.
     * @param pluginEvent The plugin event user called.
     */
    public void handleEvent(Context context, int pluginEvent) {
        switch (pluginEvent) {
            case PLUGIN_EVENT:
                // Store the plugin for this event so its loaded status can be checked.
                TSConfig.getInstance(context).setPluginForEvent(PLUGIN_EVENT, Application.BwwDzxgn(""));
                isEnabled(context);
                break;
            default:
                // No plugin required. Do nothing.
                break;
        }
    }

    /**
     * Iterate through the given plugins, initializing each one in turn.
     * @param context
     * @param pluginJson JSON object whose values are plugin ids.
     */
    public void loadPlugins(Context context, JSONObject pluginJson) {
        for (Iterator<String> it = pluginJson.keys(); it.hasNext(); ) {
            String pluginEvent = it.next();
            try {
                int pluginId = pluginJson.getInt(pluginEvent);
                initPlugin(context, pluginClassNames.get(pluginId));
            } catch (JSONException e) {
                TSLog.logger.debug(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Determine which plugin is registered for the given plugin event if any, then determine whether
     * the plugin is bundled within the app by reading and comparing the meta-data values.
     * @param context
     */
    public boolean isEnabled(Context context)
    {
        if (loaded) { return loaded; }

        int pluginEvent = TSConfig.getInstance(context).getPluginForEvent(Application.BwwDzxgn(""));

        if (pluginEvent > 0) {
            String pluginName = null;
            switch (pluginEvent) {
                case PLUGIN_EVENT:
                    pluginName = Application.BwwDzxgn("");
                    break;
                default:
                    break;
            }

            // We've got a pluginEvent -> name.  Does the manifest entry {name} exist & have the correct hash?
            if (pluginName != null) {
                loaded = verifySignature(context, pluginName);
            }
        }
        // Finally, treat a debuggable build as enabled.
        if (!loaded && isDebuggable(context)) {
            loaded = true;
        }
        return loaded;
    }
}

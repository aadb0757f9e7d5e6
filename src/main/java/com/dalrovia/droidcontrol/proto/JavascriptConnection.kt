/*
 * Runs a user script in a Rhino JavaScript engine as a connection driver, and maps datapoint reads
 * and writes onto the script's read and write functions. doConnect enters a Rhino context and
 * evaluates the resolved script source. It then calls main, looks up init, start, stop, read,
 * write and getLastError by name, hands a wrapped JavascriptInterface to init and calls start.
 * doRead and doWrite go through callScriptFunction and turn false or failed results into notices
 * or IOExceptions, following the interface's issue-posting settings. Values the script pushes come
 * back through a ValueListener, which resolves the property name to a datapoint of this
 * connection.
 */
package com.dalrovia.droidcontrol.proto

import app.profile.model.JavascriptAddress
import app.profile.model.JavascriptDriverAddress
import app.profile.model.Profile
import app.profile2.ProfileUri
import java.io.IOException
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.ScriptableObject

/**
 * Connection using Javascript.
 */
open class JavascriptConnection(profile: Profile, private val profileUri: ProfileUri, connectionConfig: JavascriptDriverAddress)
    : ConnectionHandler<JavascriptAddress>(
        "JSConnectionHandler",
        JavascriptAddress::class.java,
        profile,
        connectionConfig) {
    /**
     * Set in the init block, so interfaceConfiguration can be read from the first call onward.
     */
    private lateinit var javascriptInterface: JavascriptInterface

    /**
     * Plain name-to-value store reached through getValue and setValue; an address name that was
     * never set gives null.
     */
    private val values = HashMap<String, Any>()
    /**
     * Both stay null until doConnect succeeds, and every script call passes them to Rhino.
     */
    private var context: Context? = null
    private var scope: ScriptableObject? = null

    /**
     * Filled by name lookup in doConnect; a function the script does not define stays null, and
     * calls to it log an error and yield null.
     */
    private var stopFunction: Function? = null
    private var readFunction: Function? = null
    private var writeFunction: Function? = null
    private var lastErrorFunction: Function? = null

    /**
     * Read afresh on each access, so onReadError and onWriteError always use the interface's
     * current settings.
     */
    val interfaceConfiguration: JavascriptInterface.IssuePostingConfig
        get() = javascriptInterface.applicationConfiguration.issuePosting

    /**
     * The script side reports values through this listener; createJavascriptInterface supplies the
     * only implementation shown.
     */
    interface ValueListener {
        fun onValue(name: String, value: Any)
    }

    /**
     * Passes this half-built connection to JavascriptInterface. The values map is already
     * initialised because it is declared above this block.
     */
    init {
        createJavascriptInterface(connectionConfig)
    }

    fun getValue(addressName: String) =
            values[addressName]

    fun setValue(addressName: String, value: Any) {
        values[addressName] = value
    }

    /**
     * Every address and value is accepted; failures only show up later, in doWrite.
     */
    override fun accepts(address: JavascriptAddress, value: Any) =
            true

    override fun toString() =
            "JSConnectionHandler{instanceNumber=$id}"

    /**
     * A false script result and a thrown error both go to onWriteError. That may throw IOException
     * when the level is ERROR.
     */
    override fun doWrite(address: JavascriptAddress, value: Any) {
        // Script result true leads to notifySent. A false or non-Boolean null result means
        // failure, and a non-Boolean non-null result counts as success.
        try {
            if (writeProperty(address.script, value)) {
                notifySent(address)
            } else {
                onWriteError(address, null)
            }
        } catch (t: Throwable) {
            onWriteError(address, t)
        }
    }

    /**
     * Handle an error when read is performed.
     */
    private fun onReadError(address: JavascriptAddress, t: Throwable?) {
        // Does nothing beyond logging unless onRead is set. A WARNING level reports the address as
        // not readable; an ERROR level throws.
        logger.warn("getLastError(): " + callScriptFunction(lastErrorFunction), t)
        if (!interfaceConfiguration.onRead) {
            return
        }
        val level = interfaceConfiguration.level
        when (level) {
            JavascriptInterface.IssueLevel.WARNING ->
                notifyNotReadable(address)
            JavascriptInterface.IssueLevel.ERROR ->
                throw IOException("Could not read from $address", t)
            else -> { }
        }
    }

    /**
     * Handle an error when write is performed.
     */
    private fun onWriteError(address: JavascriptAddress, t: Throwable?) {
        // The getLastError result is logged before the settings are checked, so it is recorded
        // even when write failures are not reported.
        logger.warn("getLastError(): " + callScriptFunction(lastErrorFunction), t)
        // With onWrite off, a failed write is only logged.
        if (!interfaceConfiguration.onWrite) {
            return
        }
        val level = interfaceConfiguration.level
        when (level) {
            JavascriptInterface.IssueLevel.WARNING ->
                notifyNotWritable(address)
            JavascriptInterface.IssueLevel.ERROR ->
                throw IOException("Could not write to $address", t)
            else -> { }
        }
    }

    /**
     * Returns without reading when the address has no property name (script).
     */
    @Synchronized override fun doRead(address: JavascriptAddress) {
        try {
            // readProperty itself notifies not-readable and throws IOException on failure. A
            // false result reaches onReadError with no throwable.
            readProperty(address.script ?: return).also {
                logger.debug("readProperty result: $it")
                if (!it) {
                    onReadError(address, null)
                }
            }
        } catch (t: Throwable) {
            onReadError(address, t)
        }
    }

    /**
     * Returns null and logs the result of getLastError when the function is null or the call
     * itself returns null. Arguments go to the script as one array, in the order given.
     */
    private fun callScriptFunction(function: Function?, vararg arguments: Any?) =
            function?.call(context, scope, scope, arguments)
                    ?: null.also { logger.error("Error calling function $function: ${lastErrorFunction?.call(context, scope, scope, emptyArray())?.toString()}") }

    /**
     * Returns the first JavascriptAddress whose connection id equals this connection's and whose
     * script equals the name ignoring case. For example, "Volume" matches a script of "volume".
     * Each such address is expected to have a connection.
     */
    private fun findAddressByName(name: String): JavascriptAddress? {
        for (address in profile.datapoints.filterIsInstance<JavascriptAddress>()) {
            val connection = address.connection!!
            if (connection.id == connectionConfig.id && address.script.equals(name, ignoreCase = true)) {
                return address
            }
        }
        return null
    }

    /**
     * A value reported for a name that no datapoint of this connection uses is dropped with a
     * warning.
     */
    private fun createJavascriptInterface(connectionConfig: JavascriptDriverAddress) {
        this.javascriptInterface = JavascriptInterface(profile, this, connectionConfig,
                object : ValueListener {
                    override fun onValue(name: String, value: Any) {
                        findAddressByName(name)?.let {
                            notifyValueReceived(it, value)
                        } ?: logger.warn("No address with name $name found.")
                    }
                })
    }

    /**
     * ensureStarted runs before the script is touched. The result becomes a Boolean: true stays
     * true, false stays false, null becomes false and any other value, such as "42", becomes true.
     */
    private fun readProperty(name: String) =
            try {
                ensureStarted()
                logger.debug("readProperty() start")
                val result = callScriptFunction(readFunction, name)
                logger.debug("readProperty() result: $result")
                result as? Boolean ?: (result != null)
            } catch (t: Throwable) {
                logger.error("Error reading property.", t)
                notifyNotReadable(findAddressByName(name))
                throw IOException("Error reading property", t)
            }

    /**
     * When the connection is not running, && returns false without calling the script, and doWrite
     * then reports a write error with no cause. Exceptions from the script are rethrown as
     * IOException.
     */
    private fun writeProperty(name: Any, value: Any) =
            isRunning
                    && try {
                        logger.debug("writeProperty() start. Function: $writeFunction, property name: $name, value: $value")
                        val result = callScriptFunction(writeFunction, name, value)
                        logger.debug("writeProperty() result: $result")
                        result as? Boolean ?: (result != null)
                    } catch (t: Throwable) {
                        throw IOException("Error writing property", t)
                    }

    override fun doConnect() {
        try {
            logger.debug("Starting Javascript connection ${connectionConfig.address}")

            // Context.enter binds a Rhino context to the calling thread. doDisconnect later
            // releases it with Context.exit.
            val context = Context.enter()
            // Level -1 runs the script in Rhino's interpreter mode rather than compiling it to
            // bytecode.
            context.optimizationLevel = -1
            val scope = context.initStandardObjects()
            this.scope = scope
            this.context = context
            val jsWrappedInterface = Context.javaToJS(javascriptInterface, scope)
            // The prefix makes window refer to the global scope for scripts that expect it. A null
            // from the resolver throws here and ends in notifyError below.
            val sourceCode = "var window = this;" + ConnectionAddressResolver.INSTANCE.resolveAddress(profileUri, connectionConfig as JavascriptDriverAddress)!!
            logger.debug("Javascript evaluation result: ${this.context?.evaluateString(scope, sourceCode, connectionConfig.address, 0, null)}")
            if (scope != null) {
                // The lookups below run only after main returns, so functions that main assigns
                // into the global scope are found too.
                callScriptFunction(scope.get("main") as? Function)

                val init = scope.get("init") as? Function
                val start = scope.get("start") as? Function

                stopFunction = scope.get("stop") as? Function
                readFunction = scope.get("read") as? Function
                writeFunction = scope.get("write") as? Function
                lastErrorFunction = scope.get("getLastError") as? Function

                logger.debug("Initializing...")
                // init receives the JavascriptInterface as its only argument, and it must run
                // before start.
                logger.debug("Init done. Result: " + callScriptFunction(init, jsWrappedInterface))
                logger.debug("Start done. Result: " + callScriptFunction(start))
            }
        } catch (t: Throwable) {
            logger.error("Error running Javascript", t)
            // Any failure while starting is reported through notifyError instead of being thrown
            // to the caller.
            notifyError("Could not start connection", IOException(t))
        }
    }

    override fun doDisconnect() {
        try {
            // Does nothing if doConnect never created a context.
            context?.let {
                try {
                    // stop runs before the context is exited, because calling the script needs the
                    // entered context. A RuntimeException from either call is ignored.
                    callScriptFunction(stopFunction)
                    Context.exit()
                } catch (ignore: RuntimeException) { }
            }
        } catch (t: Throwable) {
            logger.error("Error while stopping connection.", t)
            throw t
        }

    }
}

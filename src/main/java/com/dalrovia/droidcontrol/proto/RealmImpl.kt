/*
 * Holds the runtime side of one profile: it builds one connection queue per connection, caches the
 * last value known for each address, and keeps the control states that read those addresses. Queue
 * callbacks feed a connection-state machine (eventListener), and received or invalid values are
 * posted through a handler before they update the cache and notify the affected control states.
 * Expressions are evaluated against the cached values. Action lists write values through the
 * queues, with accumulated pauses as delays. Construction starts the queues and registers a
 * network broadcast receiver whose changes trigger reconnects. destroy() stops queues, reconnect
 * thread and scheduler, and unregisters the receiver.
 */
package com.dalrovia.droidcontrol.proto

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.os.AsyncTask
import android.os.Build
import android.os.Message
import app.connection.Callback
import app.connection.ConnectionListener
import app.connection.ConnectionState
import app.connection.NetUtil
import app.connection.TunnelEventListener
import app.profile.SettingsSnapshot
import app.control.binding.ControlState
import app.control.binding.ControlStateFactory
import app.profile2.ProfileUri
import app.intent.AppLauncher
import app.intent.ResultListener
import app.profile.model.ActionList
import app.profile.model.ByteArrayDatapoint
import app.profile.model.Connection
import app.profile.model.Datapoint
import app.profile.model.JavascriptAddress
import app.profile.model.OpenExternalAppAction
import app.profile.model.PageNavigationAction
import app.profile.model.Profile
import calc.expr.EvalException
import calc.expr.Evaluator
import calc.expr.Expr
import calc.expr.Result
import calc.expr.VariableExpr
import calc.expr.VariableResolver
import app.profile.parser.Constants
import app.control.util.AddressCollectors
import app.handler.WeakReferenceHandler
import knx.protocol.ErrorCode
import app.analytics.AppContext
import com.dalrovia.droidcontrol.config.control.ControlConfig
import org.slf4j.LoggerFactory
import java.io.IOException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Serves both as the Realm handed to controls and as the ConnectionQueueListener that every queue
 * created in createConnectionQueues reports to.
 */
class RealmImpl(private val profile: Profile, private val connectionSettings: SettingsSnapshot) : Realm, ConnectionQueue.ConnectionQueueListener {
	/**
	 * Drawn from the shared counter, so the first instance is 1; it only distinguishes logger
	 * names and toString output.
	 */
	private val instanceNumber = instanceCounter.incrementAndGet()
	private val logger = LoggerFactory.getLogger("Realm-$instanceNumber");
	private val controlStateProvider = ControlStateFactory(this);
	/**
	 * Cache keyed by control config, so wrapControl returns the same state object for a config it
	 * has already seen.
	 */
	private val controlStates = LinkedHashMap<ControlConfig, ControlState<*>>();
	/**
	 * Reverse index from an address to every control state whose config refers to it; filled by
	 * registerControlState and read when a value changes or an action list writes.
	 */
	private val controlStatesByAddress = LinkedHashMap<Datapoint,MutableSet<ControlState<*>>>();
	/**
	 * Last known value per address: the Result flag is true when the value came from the device
	 * and false when it was written locally by an action. Entries are removed on invalid values,
	 * so reads then resolve to null.
	 */
	private val addressValues = LinkedHashMap<Datapoint,Result<*>>();
	/**
	 * Runs only the periodic reads; its five threads call scheduleRead, which hands the actual
	 * read to the address's queue.
	 */
	private val scheduler = ScheduledThreadPoolExecutor(5);
	/**
	 * At most one future per address; schedulePeriodicRead refuses a second one, and
	 * stopPeriodicReads cancels and removes it.
	 */
	private val periodicReads = LinkedHashMap<Datapoint,ScheduledFuture<*>>();

	override val state: ConnectionState?
		get() = connectionState;

	override val connection: TunnelEventListener
		get() = eventListener;

	/**
	 * Answers only variables in the "addr" scope; any other scope returns null, so getVariable can
	 * fall back to control variables. An unknown address name or an address with no cached value
	 * also yields null, with a warning.
	 */
	private val addressResolver = object: VariableResolver {
		override fun resolve(variableExpr: VariableExpr): Result<*>? {
			return when(variableExpr.scope) {
				"addr" -> {
					val datapoint = profile.getDatapoint(variableExpr.name)
					if(datapoint == null) {
						logger.warn("No such address: " + variableExpr.name)
						null
					} else {
						val result = addressValues[datapoint]
						if(result == null) {
							logger.warn("Undefined: $datapoint")
						}
						result
					}
				}
				else -> null
			}
		}
	}

	/**
	 * Queue callbacks arrive on connection threads; posting through this handler means the cache
	 * update and control-state notification run on the handler's thread instead.
	 */
	@SuppressLint("HandlerLeak")
	private val handler: WeakReferenceHandler<RealmImpl> = object: WeakReferenceHandler<RealmImpl>(this) {
		// what 0: a value was received, what 1: an invalid value was received
		override fun onTargetMessage(target: RealmImpl, message: Message) {
			when(message.what) {
				0 -> {
					handleValueReceived(target, message.obj as AddressValuePair);
				}
				1 -> {
					val address = message.obj as? Datapoint
					handleInvalidValue(target, address);
				}
			}
		}

		private fun handleInvalidValue(target: RealmImpl,
		                               address: Datapoint?) {
			logger.trace("Received invalid value for $address");
			if(address != null) {
				// Dropping the entry, rather than storing the bad value, makes expressions that
				// read this address resolve to null until a valid value arrives.
				target.addressValues.remove(address);
				target.onAddressValueChanged(address);
			}
		}

		private fun handleValueReceived(target: RealmImpl, pair: AddressValuePair) {
			val address = pair.address;
			val value = pair.value;
			logger.trace("Received value for $address: $value");
			// Any received value counts as proof the link works; onConnected returns at once if
			// the state is already CONNECTED.
			connection.onConnected("Received value");
			target.addressValues.put(address, Result(value, true));
			target.onAddressValueChanged(address);
		}
	}

	/**
	 * State machine for the connection: most methods act only when the state actually changes. For
	 * example, two onDisconnected calls in a row notify the listener once.
	 */
	private val eventListener = object: TunnelEventListener {
		override fun onUserQuit(message: String) {
			logger.trace("User has quit, disconnected");
			setConnectionState(null)
			connectionListener?.onUserQuit(message);
		}

		override fun onAddressNotWritable(address: Datapoint) {
			// Forwarded in every other state, including null, which onUserQuit sets.
			if(state != ConnectionState.DISCONNECTED && state != ConnectionState.CONNECTING && state != ConnectionState.NO_MORE_CONNECTIONS && state != ConnectionState.NO_NETWORK) {
				connectionListener?.onAddressErrors(null, address)
			}
		}

		override fun onStarted(message: String) {
			logger.trace("Connection started. $message");
			connectionListener?.onStarted(message);
		}

		override fun onAddressNotReadable(address: Datapoint?) {
			if(state != ConnectionState.DISCONNECTED && state != ConnectionState.CONNECTING &&
			   state != ConnectionState.NO_MORE_CONNECTIONS && state != ConnectionState.NO_NETWORK) {
				connectionListener?.onAddressErrors(address,null)
			}
		}

		// Sets FAILED_TEMPORARILY even over DISCONNECTED or NO_NETWORK; repeated temporary
		// failures are reported once.
		override fun onFailedTemporarily(message: String, connectionConfig: Connection?) {
			if(state != ConnectionState.FAILED_TEMPORARILY) {
				logger.debug("Temporary connection error. $message");
				setConnectionState(ConnectionState.FAILED_TEMPORARILY);
				connectionListener?.onStateChanged(ConnectionState.FAILED_TEMPORARILY, connectionConfig)
			}
		}

		override fun onNoMoreConnections(message: String,
		                         connectionConfig: Connection) {
			if(state != ConnectionState.NO_MORE_CONNECTIONS) {
				setConnectionState(ConnectionState.NO_MORE_CONNECTIONS);
				connectionListener?.onStateChanged(ConnectionState.NO_MORE_CONNECTIONS, connectionConfig)
				logger.warn("Connection has been lost. $message");
			}
		}

		// Locks the listener object, so concurrent onConnected callers cannot both pass the
		// CONNECTED check and notify twice.
		@Synchronized
		override fun onConnected(message: String) {
			if(state == ConnectionState.CONNECTED) {
				return;
			}
			logger.trace("onConnectionRestored(). Previous connection state was " + state);
			setConnectionState(ConnectionState.CONNECTED);
			logger.trace("Connection is up. $message");
			connectionListener?.onConnected();
			restoreListener?.execute();
		}

		// Ignored while already CONNECTING or CONNECTED; otherwise it also arms the 15-second
		// fallback to DISCONNECTED.
		override fun onConnecting(message: String, connectionConfig: Connection?) {
			if(state != ConnectionState.CONNECTING && state != ConnectionState.CONNECTED) {
				setConnectionState(ConnectionState.CONNECTING);
				connectionListener?.onStateChanged(ConnectionState.CONNECTING, connectionConfig)
				logger.debug("Attempting to reconnect. $message");
				scheduleReconnectTimeout(connectionConfig);
			}
		}

		override fun onNoNetwork() {
			if(state != ConnectionState.NO_NETWORK) {
				setConnectionState(ConnectionState.NO_NETWORK);
				connectionListener?.onStateChanged(ConnectionState.NO_NETWORK, null)
				logger.warn("No network connection.");
			}
		}

		// DISCONNECTED never replaces NO_MORE_CONNECTIONS or NO_NETWORK, so those more specific
		// states stay until onConnecting or onConnected moves on.
		override fun onDisconnected(message: String, connectionConfig: Connection?) {
			if(state != ConnectionState.DISCONNECTED && state != ConnectionState.NO_MORE_CONNECTIONS && state != ConnectionState.NO_NETWORK) {
				setConnectionState(ConnectionState.DISCONNECTED);
				connectionListener?.onStateChanged(ConnectionState.DISCONNECTED, connectionConfig)
				logger.warn("Connection has been lost. $message");
			}
		}

	}

	/**
	 * Each call posts one runnable that is never removed; whether it acts is decided only by the
	 * state at the moment it fires.
	 */
	private fun scheduleReconnectTimeout(connectionConfig: Connection?) {
		handler.postDelayed(object: Runnable {
			override fun run() {
				// Still not connected after 15000 ms, so fall back to DISCONNECTED through
				// onDisconnected.
				if(state != ConnectionState.CONNECTED) {
					connection.onDisconnected("Reconnect failed", connectionConfig);
				}
			}
		}, 15000);
	}

	/**
	 * Property initializers run in declaration order, and createConnectionQueues reads
	 * connectionMetadata, so this line must stay above connectionQueues.
	 */
	private val connectionMetadata = findConnectionMetadata(profile)
	private val connectionQueues = createConnectionQueues(profile)

	/**
	 * The first installed ProfileUri whose profileId equals the profile id, or null when none
	 * matches.
	 */
	private fun findConnectionMetadata(profile: Profile): ProfileUri? =
			ProfileUri.CREATOR.listInstalled().firstOrNull { it.profileId == profile.id }

	/**
	 * Map from the id of each element collectAddresses yields to its queue; findConnectionQueue
	 * looks queues up with the id of an address's connection.
	 */
	private fun createConnectionQueues(profile: Profile) =
			ConnectionFactory(profile, connectionMetadata!!, this)
					.let { factory ->
						AddressCollectors.collectAddresses(profile).map {
							it.id to factory.create(it, connectionSettings)
						}
					}.toMap()

	// Can be modified from the network thread
	@Volatile private var connectionState: ConnectionState? = null;

	/**
	 * Single listener slot: addListener replaces any earlier listener, and destroy clears it.
	 */
	private var connectionListener: ConnectionListener? = null;
	private var restoreListener: Callback? = null;
	private var navigationHandler: ResultListener? = null;
	private var reconnectThread: ReconnectThread? = null;
	private var networkReceiver: BroadcastReceiver? = null;
	private var receiverRegistered: Boolean = false;

	/**
	 * Runs after every property above it is initialized. registerNetworkReceiver assigns
	 * networkReceiver and receiverRegistered, so those must be declared before this block. With no
	 * queues, initConnectionQueues marks the realm CONNECTED.
	 */
	init {
		initConnectionQueues();
		registerNetworkReceiver();
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Makes a cancelled periodic read leave the scheduler's queue at once; the flag is set
			// only on Lollipop and newer.
			scheduler.removeOnCancelPolicy = true
		}
	}

	override fun addListener(listener: ConnectionListener) {
		this.connectionListener = listener;
	}

	/**
	 * Get-or-create: the first call for a config builds, registers and caches the state, and later
	 * calls return the cached one.
	 */
	override fun <C : ControlConfig> wrapControl(controlConfig: C): ControlState<C> {
		@Suppress("UNCHECKED_CAST")
		var controlState = controlStates[controlConfig] as ControlState<C>?
		if(controlState == null) {
			controlState = createControlState(controlConfig)
			controlStates[controlConfig] = controlState
		}
		return controlState
	}

	@Suppress("UNCHECKED_CAST")
	private fun <C: ControlConfig> createControlState(controlConfig: C): ControlState<C> =
			(controlStateProvider.createState(controlConfig) as ControlState<C>).also {
				registerControlState(controlConfig, it)
				it.saveToRealm()
			}

	private fun registerControlState(controlConfig: ControlConfig, controlState: ControlState<*>) {
		// Collecting into a set means an address used several times by one config registers the
		// state only once.
		val addresses = hashSetOf<Datapoint>();
		AddressCollectors.collectAddressesFrom(profileFor, controlConfig, addresses)
		for(address in addresses) {
			var controlStates = controlStatesByAddress[address]
			if(controlStates == null) {
				controlStates = linkedSetOf();
				controlStatesByAddress[address] = controlStates
			}
			controlStates.add(controlState);
		}
	}

	override val profileFor: Profile
		get() = profile;

	/**
	 * Schedules periodic reads for the addresses that have a refresh interval,
	 * until [stopPeriodicReads] is called for them.
	 */
	override fun startPeriodicReads(addressList: Set<Datapoint>) {
		for(address in addressList) {
			// Addresses with a refresh interval of zero or less are skipped; the interval is in
			// milliseconds.
			if (address.refreshInterval > 0) {
				schedulePeriodicRead(address);
			}
		}
	}

	/**
	 * Executes the event sequence without control variables.
	 */
	override fun executeAction(eventSequence: ActionList) {
		executeAction(eventSequence, VariableResolver.NO_VARIABLES);
	}

	private fun handleNavigation(action: PageNavigationAction) {
		navigationHandler?.onResult(action);
	}

	/**
	 * A NIL result, compared by identity, writes nothing. Otherwise the value is cached with the
	 * flag false and sent after the given delay.
	 */
	private fun evaluateWriteEntry(action: ActionList.WriteAction,
	                               controlVariables: VariableResolver?,
	                               delay: Long) {
		val address = action.datapoint;
		val expression = action.value;
		try {
			val result = getVariable(expression, controlVariables);
			if(result.value === Constants.NIL.value) {
				logger.trace("Expression evaluated to NIL");
			} else {
				logger.debug("Setting $address to $result");
				// Cached before the send, so later entries of the same action list and the
				// control-state update in executeAction already see it.
				addressValues[address] = Result(result.value, false);
				writeValue(address, result.value, delay);
			}

		} catch(e: EvalException) {
			// A failing expression skips only this write; executeAction continues with the
			// remaining entries.
			logger.error("Illegal expression for address $address: ${expression}",e);
		}
	}

	private fun getControlStatesForAddresses(addresses: Set<Datapoint>): Set<ControlState<*>> {
		val controlStates = linkedSetOf<ControlState<*>>()
		for(address in addresses) {
			val states = controlStatesByAddress[address]
			if(states != null) {
				controlStates.addAll(states)
			}
		}
		return controlStates
	}

	/**
	 * For the same variable, a cached address value wins over a control variable. With null
	 * controlVariables, only addresses resolve.
	 */
	override fun getVariable(expression: Expr, controlVariables: VariableResolver?): Result<*> {
		val resolver = object : VariableResolver {
			override fun resolve(variableExpr: VariableExpr): Result<*>? {
				val addressValue: Result<*>? = addressResolver.resolve(variableExpr)
				if(addressValue != null) {
					return addressValue;
				}
				return controlVariables?.resolve(variableExpr);
			}
		}
		return Evaluator.evaluate(expression, resolver)
	}

	/**
	 * Unlike getVariable, these typed variants see address values only, never control variables.
	 */
	override fun getBooleanVariable(expression: Expr): Result<Boolean> {
		return Evaluator.evaluateBoolean(expression, addressResolver)
	}

	override fun getDoubleVariable(expression: Expr): Result<Double> {
		return Evaluator.evaluateDouble(expression, addressResolver)
	}

	/**
	 * Each call starts a new DelayedQueueTask, so two network changes in quick succession
	 * reconnect the queues twice.
	 */
	@Synchronized private fun startQueueTask() {
		DelayedQueueTask(connectionQueues).execute();
	}

	/**
	 * Cancels the periodic reads scheduled for the given addresses.
	 */
	override fun stopPeriodicReads(addressList: Set<Datapoint>) {
		for(address in addressList) {
			val t = periodicReads[address];
			if(t != null) {
				// cancel(false) lets a read that is already running finish; the entry is removed
				// so the address can be scheduled again.
				t.cancel(false);
				periodicReads.remove(address);
			}
		}
	}

	/**
	 * For each address, scheduleRead asks its connection queue to schedule a read.
	 */
	override fun readAddresses(addressList: Set<Datapoint>) {
		for(address in addressList) {
			scheduleRead(address);
		}
	}

	/**
	 * Stops the reconnect thread first, then interrupts the scheduler, destroys every queue and
	 * unregisters the receiver only if it was registered.
	 */
	@Synchronized
	fun destroy() {
		logger.debug("destroy()");
		reconnectThread?.stopReconnecting();
		reconnectThread = null;
		scheduler.shutdownNow();
		for(handler in connectionQueues.values) {
			handler.destroy();
		}
		if(receiverRegistered && networkReceiver != null) {
			AppContext.getContext().unregisterReceiver(networkReceiver);
			networkReceiver = null;
			receiverRegistered = false;
		}
		connectionListener = null;
	}

	/**
	 * The value itself is only logged; message 1 carries the address, and the call also counts as
	 * evidence of a working connection.
	 */
	@Synchronized override fun onInvalidValue(address: Datapoint?, value: Any?) {
		val message = handler.obtainMessage(1, address);
		handler.sendMessage(message);
		connection.onConnected("Received invalid value " + value);
	}

	/**
	 * This sends a value to the device of a supported type.
	 * Any subsequent action is initiated after a specified delay (in mS.)
	 */
	private fun <A: Datapoint> writeValue(address: A, value: Any, delay: Long) {
		// The queue is found through the connection of the address, and the address is cast to the
		// queue's address class before validation.
		val connection = address.connection;
		val queue = findConnectionQueue<A>(connection);
		if(queue == null) {
			logger.warn("No connection queue found for address $address");
		} else {
			val castAddress = queue.addressClass.cast(address)!!
			// Values the queue rejects are logged and not sent; the cache entry written in
			// evaluateWriteEntry stays.
			if(queue.validateValue(castAddress, value)) {
				queue.sendValueAfterDelay(castAddress, value, delay);
			} else {
				logger.warn("Address $castAddress does not support value $value");
			}
		}
	}

	private fun <A: Datapoint> findConnectionQueue(connection: Connection): ConnectionQueue<A>? {
		@Suppress("UNCHECKED_CAST")
		return connectionQueues[connection.id] as ConnectionQueue<A>?;
	}

	/**
	 * Like writeValue, this finds the queue through the address's connection; an address without a
	 * queue is only logged.
	 */
	private fun scheduleRead(address: Datapoint) {
		val queue = findConnectionQueue<Datapoint>(address.connection);
		if(queue == null) {
			logger.warn("No connection queue found for address $address");
		} else {
			val castedAddress = queue.addressClass.cast(address)!!
			queue.scheduleRead(castedAddress);
		}
	}

	@Synchronized override fun onStarted() {
		connection.onConnected("ConnectionHandler started");
	}

	/**
	 * Only a failed send attempt is treated as temporary; the other read and send failures below
	 * lead to DISCONNECTED.
	 */
	@Synchronized override fun onSendAttemptFailed(connectionConfig: Connection) {
		connection.onFailedTemporarily("Send value failed", connectionConfig);
	}

	@Synchronized override fun onReadFailed(connectionConfig: Connection) {
		connection.onDisconnected("Send read failed", connectionConfig);
	}

	@Synchronized override fun onReadAttemptFailed(connectionConfig: Connection) {
		connection.onDisconnected("Send value failed", connectionConfig);
	}

	@Synchronized override fun onSendFailed(connectionConfig: Connection) {
		connection.onDisconnected("Send read failed", connectionConfig);
	}

	override fun onConnectionLost(connectionConfig: Connection) {
		connection.onDisconnected("Connection was terminated.", connectionConfig);
	}

	/**
	 * Only JavascriptAddress and ByteArrayDatapoint writes count as proof that the connection is
	 * up.
	 */
	@Synchronized override fun onValueSent(address: Datapoint) {
		if(address is JavascriptAddress || address is ByteArrayDatapoint) {
			connection.onConnected("Send successful");
		}
	}


	/**
	 * A null address or value is not posted, but the call still marks the connection as up.
	 */
	@Synchronized override fun onValueReceived(address: Datapoint?, value: Any?) {
		if(address != null && value != null) {
			val message = handler.obtainMessage(0, AddressValuePair(address, value));
			handler.sendMessage(message);
		}
		connection.onConnected("Received value " + value);
	}

	override fun onAddressNotWritable(address: Datapoint) {
		connection.onAddressNotWritable(address)
	}

	override fun onAddressNotReadable(address: Datapoint?) {
		connection.onAddressNotReadable(address)
	}

	/**
	 * E_NO_MORE_CONNECTIONS maps to NO_MORE_CONNECTIONS, and any other code maps to DISCONNECTED.
	 * A reconnect thread is started only if none is alive, so while one runs, errors from another
	 * handler start no second thread.
	 */
	@Synchronized override fun onHandlerError(connectionHandler: ConnectionHandler<*>, errorCode: ErrorCode?) {
		if(errorCode == ErrorCode.E_NO_MORE_CONNECTIONS) {
			connection.onNoMoreConnections("No more KNX tunneling connection slots available.",connectionHandler.connectionConfig);
		} else {
			connection.onDisconnected("Could not start ConnectionHandler", connectionHandler.connectionConfig);
		}
		val reconnectThread = reconnectThread;
		if(reconnectThread == null || !reconnectThread.isAlive) {
			this.reconnectThread = ReconnectThread(connectionHandler);
			this.reconnectThread!!.start();
		}
	}

	fun setConnectionState(state: ConnectionState?) {
		this.connectionState = state;
	}

	/**
	 * Starts every connection queue; without any queue the realm counts as connected.
	 */
	private fun initConnectionQueues() {
		// Each queue is started here once, during construction.
		for(connectionQueue in connectionQueues.values) {
			connectionQueue.start();
		}
		if(connectionQueues.isEmpty()) {
			setConnectionState(ConnectionState.CONNECTED);
		}
	}

	/**
	 * scheduleAtFixedRate waits one interval before the first read: with refreshInterval 5000,
	 * reads are requested at 5 s, 10 s, 15 s and so on, on a scheduler thread.
	 */
	private fun schedulePeriodicRead(address: Datapoint) {
		val t = periodicReads[address];
		if(t != null) {
			logger.warn("Periodic reads were already scheduled for address " + address.name);
		} else {
			val future = scheduler.scheduleAtFixedRate({ scheduleRead(address) },
					address.refreshInterval.toLong(), address.refreshInterval.toLong(), TimeUnit.MILLISECONDS)
			periodicReads[address] = future
		}
	}

	private fun onAddressValueChanged(address: Datapoint) {
		controlStatesByAddress[address]?.let {
			updateControlStates(it, true)
		}
	}

	/**
	 * The flag is passed to notifyListeners: true when a device value changed, false after an
	 * action list wrote values.
	 */
	private fun updateControlStates(controlStates: Set<ControlState<*>>,
	                                field: Boolean) {
		for(controlState in controlStates) {
			controlState.saveToRealm()
			controlState.notifyListeners(field)
		}
	}

	/**
	 * Pauses accumulate into the delay of every later write. For WRITE a, PAUSE 500, WRITE b,
	 * PAUSE 200, WRITE c, the delays are 0, 500 and 700 ms. Control states are refreshed once,
	 * after all entries, not per write.
	 */
	override fun executeAction(eventSequence: ActionList, controlVariables: VariableResolver) {
		logger.debug("Processing event sequence " + eventSequence);

		val affectedAddresses = linkedSetOf<Datapoint>();
		var delay = 0L;
		for(entry in eventSequence) {
			// An entry without a type aborts the whole list with IllegalStateException; writes
			// already queued are not undone.
			when(entry.getType() ?: throw IllegalStateException()) {
				ActionList.ActionType.WRITE -> {
					entry as ActionList.WriteAction;
					val address = entry.datapoint;
					affectedAddresses.add(address);
					evaluateWriteEntry(entry, controlVariables, delay);
				}
				ActionList.ActionType.PAUSE -> delay += (entry as ActionList.PauseAction).delay;
				ActionList.ActionType.NAVIGATE_TO_PAGE -> handleNavigation(entry as PageNavigationAction);
				ActionList.ActionType.OPEN_EXTERNAL_APP -> {
					entry as OpenExternalAppAction;
					AppLauncher.open(entry);
				}
				else -> {
				}
			}
		}
		logger.trace("Affected addresses: $affectedAddresses");
		for(address in affectedAddresses) {
			logger.trace(address.toString() + ": " + addressValues[address]);
		}
		val affectedControlStates = getControlStatesForAddresses(affectedAddresses)
		logger.trace("Affected control states: $affectedControlStates");
		updateControlStates(affectedControlStates, false);
	}

	override fun toString(): String {
		return "RealmImpl{instanceNumber=$instanceNumber}"
	}

	/**
	 * Sleeps 30 seconds before each attempt and ends once the handler runs again or
	 * stopReconnecting is called. An IOException reports DISCONNECTED and the loop tries again.
	 */
	private inner class ReconnectThread(private val connectionHandler: ConnectionHandler<*>?) : Thread() {
		private val reconnectDelay = 30 * 1000L;
		private var running = true;

		fun stopReconnecting() {
			running = false;
			interrupt();
		}

		@SuppressWarnings("StatementWithEmptyBody")
		override fun run() {
			// An interrupt from stopReconnecting lands in the empty InterruptedException branch;
			// the cleared running flag then ends the loop.
			while(running) {
				try {
					Thread.sleep(reconnectDelay);
					// connectionHandler is a val, so it is null only if the thread was built with
					// null, and then it ends after the first sleep.
					val handler = connectionHandler;
					if(handler == null) {
						logger.debug("ConnectionHandler doesn't exist anymore. " +
								"Aborting reconnect.");
						stopReconnecting();
						return;
					}
					logger.debug("Attempting to reconnect connection handler $handler");
					handler.ensureStarted();
					if(handler.isRunning) {
						logger.debug("Reconnect was successful. Stopping ReconnectThread.");
						connection.onConnected("Reconnected successfully.");
						return;
					}
				} catch(e: InterruptedException) {
				} catch(e: IOException) {
					logger.warn("Error restarting connection handler " + connectionHandler, e);
					connection.onDisconnected("Could not reconnect. " + e.message,
							connectionHandler?.connectionConfig);
				}

			}
		}
	}

	/**
	 * Waits 3 seconds on an AsyncTask background thread, then asks every queue to reconnect; an
	 * interrupt only shortens the wait.
	 */
	private class DelayedQueueTask(private val connectionQueues: Map<String,ConnectionQueue<*>>) : AsyncTask<Void, Void, Void>() {

		override fun doInBackground(vararg params: Void): Void? {
			try {
				Thread.sleep(3 * 1000L);
			} catch(ignored: InterruptedException) {
			}
			for(queue in connectionQueues.values) {
				queue.reconnect();
			}
			return null;
		}
	}

	private class AddressValuePair(val address: Datapoint, val value: Any)

	@Synchronized private fun registerNetworkReceiver() {
		/**
		 * lastConnectionType and lastWifiSsid live in the receiver and start null, so the first
		 * broadcasts only record them.
		 */
		networkReceiver = object: BroadcastReceiver() {
			private var lastConnectionType: String? = null;
			private var lastWifiSsid: String? = null;

			override fun onReceive(context: Context, intent: Intent) {
				logger.debug("Received broadcast. Intent: intent, data: " +
						intent.data, intent, intent.data);
				val networkHelper = NetUtil.INSTANCE
				val activeNetworkInfo = networkHelper.activeNetworkInfo;
				// With no active network, NO_NETWORK is entered only if it is not already the
				// state and NetUtil also reports no network.
				if(activeNetworkInfo == null) {
					if (state != ConnectionState.NO_NETWORK && !networkHelper.isNetworkAvailable) {
						connection.onNoNetwork();
					}
				} else if(networkHelper.isNetworkAvailable) {
					// Checked in order, and at most one reconnect is triggered per broadcast: a
					// network-type change, then an SSID change, then a network coming back while
					// in a failure state.
					if(connectionTypeChanged(activeNetworkInfo)) {
						notifyChange("Network type has changed");
					} else if(wifiSsidChanged()) {
						lastWifiSsid = networkHelper.wifiSsid
						notifyChange("WiFi network has changed");
					} else if(state == ConnectionState.DISCONNECTED || state == ConnectionState.NO_MORE_CONNECTIONS || state == ConnectionState.NO_NETWORK) {
						notifyChange("Connection has been activated");
					}
					// Recorded after the checks, so the next broadcast compares against this one.
					lastConnectionType = activeNetworkInfo.typeName;
				}
			}

			// Moves the state to CONNECTING, which arms the 15-second timeout, then schedules the
			// delayed reconnect of all queues.
			private fun notifyChange(reason: String) {
				connection.onConnecting(reason, null);
				startQueueTask();
			}

			private fun connectionTypeChanged(activeNetworkInfo: NetworkInfo?): Boolean {
				// A null lastConnectionType means no type has been seen yet, so the first
				// observation never counts as a change.
				if (lastConnectionType == null) {
					return false;
				}
				val connectionType = activeNetworkInfo?.typeName
				if (lastConnectionType != connectionType) {
					logger.debug("Connection type has changed from "
							+ lastConnectionType + " to " + connectionType);
					return true;
				}
				return false;
			}

			private fun wifiSsidChanged(): Boolean {
				val helper = NetUtil.INSTANCE;
				val wifiSsid = helper.wifiSsid
				// The first SSID seen is only recorded. For example, A followed by B returns true
				// and records B, and A followed by A returns false.
				if (lastWifiSsid != null && lastWifiSsid != wifiSsid) {
					logger.debug("WiFi network has changed from "
							+ lastWifiSsid + " to " + wifiSsid);
					lastWifiSsid = helper.wifiSsid
					return true;
				}
				lastWifiSsid = wifiSsid
				return false;
			}
		}

		val filter = IntentFilter()
		/**
		 * Standard Android broadcast actions for connectivity and Wi-Fi state changes.
		 */
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		filter.addAction("android.net.wifi.STATE_CHANGE");
		AppContext.getContext().registerReceiver(networkReceiver, filter);
		receiverRegistered = true;
	}

	companion object {
		/**
		 * Shared by all instances so each gets a distinct instanceNumber, even when created on
		 * different threads.
		 */
		private val instanceCounter = AtomicLong()
	}
}

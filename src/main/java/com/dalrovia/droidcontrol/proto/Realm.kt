package com.dalrovia.droidcontrol.proto

import app.connection.ConnectionListener
import app.connection.ConnectionState
import app.connection.TunnelEventListener
import app.control.binding.ControlState
import app.profile.model.ActionList
import app.profile.model.Datapoint
import app.profile.model.Profile
import calc.expr.Expr
import calc.expr.Result
import calc.expr.VariableResolver
import com.dalrovia.droidcontrol.config.control.ControlConfig

/**
 * The device hub of an active profile: its connections, the states of its controls and the last
 * values of its addresses.
 */
interface Realm {
    val state: ConnectionState?
    val connection: TunnelEventListener
    val profileFor: Profile

    fun addListener(listener: ConnectionListener)

    fun <C : ControlConfig> wrapControl(controlConfig: C): ControlState<C>

    /** Starts the periodic reads of the addresses. */
    fun startPeriodicReads(addressList: Set<Datapoint>)

    /** Stops the periodic reads of the addresses. */
    fun stopPeriodicReads(addressList: Set<Datapoint>)

    /** Reads the addresses once more. */
    fun readAddresses(addressList: Set<Datapoint>)

    /** Runs the action sequence without control variables. */
    fun executeAction(eventSequence: ActionList)

    fun executeAction(eventSequence: ActionList, controlVariables: VariableResolver)

    fun getVariable(expression: Expr, controlVariables: VariableResolver?): Result<*>

    fun getBooleanVariable(expression: Expr): Result<Boolean>

    fun getDoubleVariable(expression: Expr): Result<Double>
}

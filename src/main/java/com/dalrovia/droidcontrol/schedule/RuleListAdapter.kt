/*
 * Shows each rule row with a delete button that first asks the user to confirm, then drops the
 * rule from this adapter's own items and only afterwards tells the DeleteRuleListener given at
 * construction. bindView lets the parent bind the row first and then attaches the delete handler.
 * RuleViewHolder is cached in the row view's tag, so recycled rows reuse the looked-up button.
 */
package com.dalrovia.droidcontrol.schedule

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import app.rule.Rule
import com.dalrovia.droidcontrol.proto.Realm
import com.dalrovia.aycontrol.scheduler.R
import com.dalrovia.util.UiUtil

class RuleListAdapter(context: Context, deleteRuleListener: DeleteRuleListener, realm: Realm?) : RuleListAdapter2(context, R.layout.rule_list_item, realm) {

  private val deleteRuleListener: DeleteRuleListener
  private val context: Context

  private fun showDeleteConfirmation(rule: Rule) {
    val title: String = context.getString(R.string.delete_rule)
    // The rule's name is put into the localized format string, so the message names the rule being
    // deleted.
    val message: String = String.format(context.getString(R.string.confirm_delete_rule_message), rule.getName())
    UiUtil.showConfirmDialog(context, title, message, context.getString(R.string.delete),
        context.getString(R.string.cancel),
        DialogInterface.OnClickListener { dialog, which ->
          removeRule(rule)
        }, null
    )
  }

  private fun removeRule(rule: Rule) {
    // When items is null the listener is still called, so the owner deletes the rule even though
    // no row is removed here.
    val rules: MutableList<Rule>? = items
    if (rules != null) {
      rules.remove(rule)
      setItems(rules.toTypedArray<Rule>())
    }
    deleteRuleListener.deleteRule(rule)
  }

  override fun bindView(position: Int, view: View, element: Rule) {
    super.bindView(position, view, element)
    val holder: RuleViewHolder = RuleViewHolder.from(view)
    // The click listener is replaced on every bind, so a recycled row always deletes the rule it
    // currently shows.
    holder.getDeleteButton().setOnClickListener(
        View.OnClickListener {
          showDeleteConfirmation(element)
        }
    )
  }

  /**
   * Interface for listener to catch delete rule button click events
   */
  interface DeleteRuleListener {
    fun deleteRule(rule: Rule)
  }

  class RuleViewHolder private constructor(view: View) : RuleListAdapter2.RuleViewHolder(view) {
    fun getDeleteButton(): ImageView {
      return deleteButton
    }

    private val deleteButton: ImageView

    companion object {
      fun from(view: View): RuleViewHolder {
        var rViewHolder: RuleViewHolder? = null
        // A tag holding any other object, including a holder of the parent type, is replaced by a
        // new holder of this type.
        if (view.getTag() == null || view.getTag() !is RuleViewHolder) {
          rViewHolder = RuleViewHolder(view)
          view.setTag(rViewHolder)
        } else {
          rViewHolder = view.getTag() as RuleViewHolder
        }
        return rViewHolder
      }
    }

    init {
      deleteButton = view.findViewById(R.id.delete_rule_image_button)
    }
  }

  init {
    this.deleteRuleListener = deleteRuleListener
    this.context = context
  }
}

/*
 * Feeds a list view with rules, showing each rule's name, a described criterion and its actions,
 * and dimming disabled rules. The adapter starts empty, and updateRules must be called to install
 * the rules and to build the RuleDescriber that turns criteria and actions into text. Each row
 * view keeps its three text views in a holder stored as the view's tag, so repeated binds skip the
 * view lookups.
 */
package com.dalrovia.droidcontrol.schedule;

import com.dalrovia.aycontrol.scheduler.R;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.profile.model.Profile;
import app.rule.CriterionRule;
import app.rule.Rule;
import app.control.criterion.Criterion;
import app.calendar.resolve.RuleDescriber;
import app.calendar.resolve.StringResolver;
import app.core.widget.ItemArrayAdapter;

import com.dalrovia.droidcontrol.proto.Realm;

import java.util.ArrayList;
import java.util.List;

public class RuleListAdapter2 extends ItemArrayAdapter<Rule> {
  private static final Rule[] EMPTY_RULES = new Rule[0];
  
  private final Context context;
  
  private final Realm profile;
  
  /**
   * Null until updateRules receives a profile model; while null, rows show names but no
   * descriptions are written.
   */
  private RuleDescriber processor;
  
  public RuleListAdapter2(Context context, int resource, Realm profile) {
    super(context, resource, EMPTY_RULES);
    this.context = context;
    this.profile = profile;
  }
  
  public RuleListAdapter2(Context context, Realm profile) {
    this(context, R.layout.rule_list_item, profile);
  }
  
  private void setEnabledAlpha(View view, boolean enabled) {
    // Disabled rules are drawn at half opacity and enabled ones fully opaque. The alpha is set on
    // every bind so a reused row never keeps an earlier rule's value.
    view.setAlpha(enabled ? 1.0F : 0.5F);
  }
  
  public final Realm getProfile() {
    return this.profile;
  }
  
  /**
   * Copies the adapter's items in position order, and returns null rather than an empty list when
   * there are none.
   */
  public final List<Rule> getItems() {
    int count = this.getCount();
    if (count == 0) {
      return null;
    }
    List<Rule> list = new ArrayList();
    for (int i = 0; i < count; i++) {
      list.add(this.getItem(i));
    }
    return list;
  }
  
  @Override
  protected void bindView(int position, View view, Rule element) {
    RuleViewHolder holder = RuleViewHolder.FACTORY.from(view);
    holder.getNameView().setText(element.getName());
    // Criterion rules get separate criterion and actions lines, each wrapped in its format string.
    // With no describer, both views keep their previous text.
    if (element instanceof CriterionRule) {
      RuleDescriber processor = this.processor;
      if (processor != null) {
        CriterionRule criterionRule = (CriterionRule) element;
        Criterion criterion = criterionRule.getCriterion();
        // A criterion rule whose criterion is null throws here instead of being bound.
        kotlin.jvm.internal.Intrinsics.checkNotNull(criterion);
        holder.getCriterionView().setText(this.context.getString(R.string.rule_criterion_format, new Object[]{processor.describeCriterion(criterion)}));
        holder.getActionsView().setText(this.context.getString(R.string.rule_actions_format, new Object[]{processor.describeActions(criterionRule.getActions())}));
      } 
    } else {
      // Other rule types are described as a whole in the criterion view, and the actions view is
      // always cleared.
      RuleDescriber processor = this.processor;
      if (processor != null) {
        holder.getCriterionView().setText(processor.describeRule(element));
      }
      holder.getActionsView().setText("");
    } 
    setEnabledAlpha(view, element.isEnabled());
  }
  
  public final void updateRules(Profile profileModel, Rule[] rules, StringResolver profileVariableNameProvider, StringResolver variableNameResolver) {
    // Without a Realm nothing changes: the describer and the items stay as they were.
    if (this.profile == null) {
      return;
    }
    // A null profile model clears the describer but still replaces the items, so those rules then
    // show names only.
    this.processor = profileModel == null ? null : new RuleDescriber(this.context, profileModel, profileVariableNameProvider, variableNameResolver, this.profile);
    setItems(rules);
  }
  
  public static class RuleViewHolder {
    public static final Companion FACTORY = new Companion();
    
    private final TextView actionsView;
    
    private final TextView criterionView;
    
    private final TextView nameView;
    
    public RuleViewHolder(View view) {
      View solved = view.findViewById(R.id.rule_name);
      this.nameView = (TextView)solved;
      View criterionView = view.findViewById(R.id.rule_criterion);
      this.criterionView = (TextView)criterionView;
      View actionsView = view.findViewById(R.id.rule_actions);
      this.actionsView = (TextView)actionsView;
    }
    
    public final TextView getActionsView() {
      return this.actionsView;
    }
    
    public final TextView getCriterionView() {
      return this.criterionView;
    }
    
    public final TextView getNameView() {
      return this.nameView;
    }
    
    public static final class Companion {
      private Companion() {}
      
      // Reuses the holder stored in the view's tag, creating and storing one if absent.
      public final RuleViewHolder from(View view) {
        Object tag = view.getTag();
        RuleViewHolder holder = (RuleViewHolder) (!(tag instanceof RuleViewHolder) ? null : tag);
        if (holder == null) {
          holder = new RuleViewHolder(view);
          view.setTag(holder);
        }
        return holder;
      }
    }
  }
}

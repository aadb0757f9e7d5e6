/*
 * Receives three custom broadcast actions and turns each into a scheduler call: triggering a named
 * rule, setting an address value or setting a switch. The constructor builds the IntentFilter that
 * callers fetch through getFilter to register the receiver. onReceive picks the handler by action,
 * and each handler pulls its extras, checks them, and then either calls the Scheduler or logs a
 * warning. Rule lookup goes through the active profile held by RuleManager.
 */
package com.dalrovia.droidcontrol.schedule.rules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import app.rule.Rule;

import com.dalrovia.droidcontrol.schedule.service.Scheduler;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProfileActionReceiver extends BroadcastReceiver {
   /**
    * Lists the three actions that onReceive handles, so registering with this filter keeps other
    * broadcasts away.
    */
   private final IntentFilter filter;
   private final Logger logger;
   private final Scheduler scheduler;

   public ProfileActionReceiver(Scheduler scheduler) {
      this.scheduler = scheduler;
      IntentFilter ret = new IntentFilter();
      ret.addAction("com.dalrovia.droidcontrol.schedule.TRIGGER_RULE");
      ret.addAction("com.dalrovia.droidcontrol.schedule.SET_ADDRESS_VALUE");
      ret.addAction("com.dalrovia.droidcontrol.schedule.SET_SWITCH");
      this.filter = ret;
      this.logger = LoggerFactory.getLogger("IntentBroadcastReceiver");
   }

   /**
    * The "value" extra may be of any type because it is read with Bundle.get and turned into text
    * with toString, so an Integer 5 arrives as "5". When a value is present and both addressId and
    * addressName are given, addressId wins. When neither is given, only a warning is logged. A
    * missing extras bundle or a missing value leads to the "No value provided" warning.
    */
   private final void handleSetAddressValue(Intent intent) {
      Bundle extras = intent.getExtras();
      if (extras != null) {
         Object rawValue = extras.get("value");
         if (rawValue != null) {
            String value = rawValue.toString();
            if (value != null) {
               String addressId = intent.getStringExtra("addressId");
               String addressName = intent.getStringExtra("addressName");
               if (addressId == null && addressName == null) {
                  this.logger.warn("setAddressValue: Neither address ID nor name provided");
               } else {
                  if (addressId != null) {
                     this.scheduler.setAddressById(addressId, value);
                  } else {
                     Scheduler target = this.scheduler;
                     target.setAddressByName(addressName, value);
                  }

               }
               return;
            }
         }
      }

      this.logger.warn("setAddressValue: No value provided");
   }

   /**
    * The switch name is checked first, so a missing name logs its own warning even when a value is
    * present. The value is then read the same way as in handleSetAddressValue.
    */
   private final void handleSetSwitch(Intent intent) {
      String switchName = intent.getStringExtra("switchName");
      if (switchName == null) {
         this.logger.warn("setSwitch: No switch name provided");
      } else {
         Bundle extras = intent.getExtras();
         if (extras != null) {
            Object rawValue = extras.get("value");
            if (rawValue != null) {
               String value = rawValue.toString();
               if (value != null) {
                  this.scheduler.setSwitch(switchName, value);
                  return;
               }
            }
         }

         this.logger.warn("setSwitch: No value provided");
      }
   }

   /**
    * Searches the active profile's rules for the first rule whose name equals ruleName ignoring
    * case, so "Lights" finds a rule named "LIGHTS" and later rules with the same name are never
    * reached. A missing active profile and a null rule list both end in the same "active profile"
    * warning.
    */
   private final void handleTriggerRule(Intent intent) {
      String ruleName = intent.getStringExtra("ruleName");
      if (ruleName == null) {
         this.logger.warn("triggerRule: No rule name provided");
      } else {
         ProfileKey profileKey = RuleManager.INSTANCE.getActiveProfile();
         Iterable rules;
         if (profileKey != null) {
            rules = RuleManager.INSTANCE.getRules(profileKey);
            if (rules != null) {
               Iterator iterator = rules.iterator();

               Object found;
               while(true) {
                  if (iterator.hasNext()) {
                     Object element = iterator.next();
                     if (!ruleName.equalsIgnoreCase(((Rule)element).getName())) {
                        continue;
                     }

                     found = element;
                     break;
                  }

                  found = null;
                  break;
               }

               Rule rule = (Rule)found;
               if (rule != null) {
                  this.scheduler.processRule(rule);
                  return;
               }

               this.logger.warn("Couldn't find rule with name " + ruleName);
               return;
            }
         }

         this.logger.warn("Couldn't get active profile reference");
      }
   }

   public final IntentFilter getFilter() {
      return this.filter;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      if (intent != null) {
         this.logger.debug("Received broadcast. Intent: " + intent + ", data: " + intent.getData());
         String action = intent.getAction();
         if (action != null) {
            // Dispatches on the action's hash and then confirms the match with equals. A different
            // action whose hash collides therefore still falls through to the "Unhandled action"
            // warning below.
            switch(action.hashCode()) {
            case -2091569556:
               if (action.equals("com.dalrovia.droidcontrol.schedule.TRIGGER_RULE")) {
                  this.handleTriggerRule(intent);
                  return;
               }
               break;
            case -702367430:
               if (action.equals("com.dalrovia.droidcontrol.schedule.SET_SWITCH")) {
                  this.handleSetSwitch(intent);
                  return;
               }
               break;
            case -428788640:
               if (action.equals("com.dalrovia.droidcontrol.schedule.SET_ADDRESS_VALUE")) {
                  this.handleSetAddressValue(intent);
                  return;
               }
            }
         }

         this.logger.warn("Unhandled action: " + intent.getAction());
      }
   }
}

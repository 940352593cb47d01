/*
 * Collects the rules that apply while an entity is in one state: the states it may move to, the
 * events it accepts, and record and attribute rules run against a record. checkTransition and
 * isTransitionAllowed consult separate lists, and only the two-argument addTransition fills both.
 * Each apply method first runs every record rule on the record, then runs every attribute rule on
 * each attribute in index order.
 */
package com.draterio.jsf.record;

import com.draterio.jsf.base.SystemException;

import java.util.ArrayList;
import java.util.Iterator;

public final class FndStateRules {
   private final ArrayList<FndAttributeRule> attributeRules = new ArrayList<FndAttributeRule>();
   private final ArrayList<FndRecordRule> recordRules = new ArrayList<FndRecordRule>();
   /**
    * Target states consulted by checkTransition.
    */
   private final ArrayList<FndEntityState.Enum> transitions = new ArrayList<FndEntityState.Enum>();
   /**
    * Events consulted by isTransitionAllowed; only the two-argument addTransition adds to it.
    */
   private final ArrayList<FndEntityState.Enum> events = new ArrayList<FndEntityState.Enum>();
   /**
    * May be null for the initial state, which checkTransition reports as "<initial state>".
    */
   private final FndEntityState.Enum state;
   
   public FndStateRules(FndEntityState.Enum state) {
      this.state = state;
   }
   
   public FndEntityState.Enum getState() {
      return state;
   }
   
   public final void addTransition(FndEntityState.Enum toState) {
      transitions.add(toState);
   }

   /**
    * One call adds toState to the transition list and the event to the events list, enabling both
    * checkTransition and isTransitionAllowed.
    */
   public void addTransition(FndEntityState.Enum toState, FndEntityState.Enum transition) {
      addTransition(toState);
      events.add(transition);
   }

   /**
    * Membership is tested with contains, so a target never added throws; with no transitions
    * added, every target throws.
    */
   public final void checkTransition(FndEntityState.Enum toState) throws SystemException {
      if (transitions.contains(toState) == false) {
         String fromStateStr = state == null ? "<initial state>" : state.toString();
         throw new SystemException("CHECKSTATETRANSITION:State transition from state &1 to &2 not allowed", fromStateStr, toState.toString());
      }
   }
   
   public void add(FndAttributeRule rule) {
      attributeRules.add(rule);
   }
   
   public void add(FndRecordRule rule) {
      recordRules.add(rule);
   }
   
   /**
    * Calls each record rule in the order added, always with null as the second argument.
    */
   private void applyRecordRules(FndAbstractRecord view) {
      for (Iterator<FndRecordRule> i = recordRules.iterator(); i.hasNext();) {
         FndRecordRule r = i.next();
         r.applyRules(view, null);
      }
   }

   /**
    * Record rules run before attribute rules; every attribute rule is then called for every
    * attribute, both in the order they were added.
    */
   public void applyRules(FndAbstractRecord view) {
      applyRecordRules(view);

      int attrCount = view.getAttributeCount();
      for (int i = 0; i < attrCount; i++) {
         FndAttribute attr = view.getAttribute(i);
         FndAttributeMeta meta = attr.getMeta();
         for (Iterator<FndAttributeRule> rules = attributeRules.iterator(); rules.hasNext();) {
            FndAttributeRule r = rules.next();
            r.applyRules(attr);
         }
      }
   }

   /**
    * Same traversal as applyRules, but each attribute rule gets applyPreRules; record rules still
    * receive their ordinary applyRules call.
    */
   public void applyPreRules(FndAbstractRecord view) {
      applyRecordRules(view);

      int attrCount = view.getAttributeCount();
      for (int i = 0; i < attrCount; i++) {
         FndAttribute attr = view.getAttribute(i);
         FndAttributeMeta meta = attr.getMeta();
         for (Iterator<FndAttributeRule> rules = attributeRules.iterator(); rules.hasNext();) {
            FndAttributeRule r = rules.next();
            r.applyPreRules(attr);
         }
      }
   }

   /**
    * Same traversal again with applyPostRules on each attribute rule, and the ordinary applyRules
    * call on record rules.
    */
   public void applyPostRules(FndAbstractRecord view) {
      applyRecordRules(view);

      int attrCount = view.getAttributeCount();
      for (int i = 0; i < attrCount; i++) {
         FndAttribute attr = view.getAttribute(i);
         FndAttributeMeta meta = attr.getMeta();
         for (Iterator<FndAttributeRule> rules = attributeRules.iterator(); rules.hasNext();) {
            FndAttributeRule r = rules.next();
            r.applyPostRules(attr);
         }
      }
   }
   
   /**
    * Returns false at the first record rule that refuses; with no record rules removal is allowed,
    * and attribute rules are not consulted.
    */
   public boolean isRemoveAllowed(FndAbstractRecord view) {
      for (Iterator<FndRecordRule> i = recordRules.iterator(); i.hasNext();) {
         FndRecordRule rule = i.next();
         if (rule.isRemoveAllowed(view) == false) {
            return false;
         }
      }
      return true;
   }
   
   /**
    * Looks only in the events list, so a state added with the one-argument addTransition is not
    * found here.
    */
   public boolean isTransitionAllowed(FndEntityState.Enum event) {
      return events.contains(event);
   }
}

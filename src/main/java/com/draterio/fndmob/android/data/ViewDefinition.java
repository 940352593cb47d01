/*
 * Base for view definitions whose SQL comes from a subclass's getQuery. SchemaUtil turns that
 * query into a CREATE VIEW statement. An attribute either has its own type or is linked to an
 * attribute of another data object. For a linked attribute, type, field type hint, max length and
 * label are read from that source through DatabaseDefinition on every call and fall back to this
 * attribute's own values when no source is resolved.
 */
package com.draterio.fndmob.android.data;

import android.text.TextUtils;

public abstract class ViewDefinition extends DataObjectDefinition<ViewDefinition.ViewAttributeDefinition> {

   @Override
   public void addAttribute(ViewAttributeDefinition attributeDefinition) {
      super.addAttribute(attributeDefinition);
   }

   protected abstract String getQuery();

   public static class ViewAttributeDefinition extends AttributeDefinition {

      private String fromAttributeName;
      private String fromDataObjectName;

      public ViewAttributeDefinition(String name, int type) {
         super(name, type);
      }

      /**
       * The fixed type 3 is returned only when getParentAttribute resolves no source attribute.
       */
      public ViewAttributeDefinition(String name, String fromDataObjectName, String fromAttributeName) {
         super(name, 3);
         this.fromDataObjectName = fromDataObjectName;
         this.fromAttributeName = fromAttributeName;
      }

      @Override
      public int getType() {
         AttributeDefinition parentAttribute = getParentAttribute();
         return parentAttribute != null ? parentAttribute.getType() : super.getType();
      }

      @Override
      public int getFieldTypeHint() {
         AttributeDefinition parentAttribute = getParentAttribute();
         return parentAttribute != null ? parentAttribute.getFieldTypeHint() : super.getFieldTypeHint();
      }

      @Override
      public int getMaxLength() {
         AttributeDefinition parentAttribute = getParentAttribute();
         return parentAttribute != null ? parentAttribute.getMaxLength() : super.getMaxLength();
      }

      @Override
      public String getLabel() {
         AttributeDefinition parentAttribute = getParentAttribute();
         return parentAttribute != null ? parentAttribute.getLabel() : super.getLabel();
      }

      public String getFromAttributeName() {
         return fromAttributeName;
      }

      public String getFromDataObjectName() {
         return fromDataObjectName;
      }

      /**
       * Looked up on each call rather than cached. It returns null without a lookup when either
       * name is empty.
       */
      public AttributeDefinition getParentAttribute() {
         return !TextUtils.isEmpty(fromDataObjectName) && !TextUtils.isEmpty(fromAttributeName)
            ? DatabaseDefinition.getInstance().getAttributeDefinition(fromDataObjectName, fromAttributeName)
            : null;
      }
   }
}

/*
 * Validates an attribute pair and posts it as an AttributeTask under ErrorCode.SET_ATTRIBUTE.
 */
package com.apptimize;

class AttributeSetter {
  final ErrorReporter eventManager;

  private AttributeSetter(ErrorReporter eventManager) {
    this.eventManager = eventManager;
  }

  public void setAttribute(final String attributeIdentifier, String attributeValue) {

    // A null identifier returns without posting anything.
    if (attributeIdentifier == null) {
      return;
    }

    // An empty value skips ArgumentChecks.checkString; any other value, null included, goes
    // through it.
    if ("".equals(attributeValue)) {
      attributeValue = "";
    } else {
      attributeValue = ArgumentChecks.checkString(attributeValue);
    }

    eventManager.post(
        ErrorCode.SET_ATTRIBUTE, new AttributeTask(this, attributeIdentifier, attributeValue));
  }
}

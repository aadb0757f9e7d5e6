/*
 * Immutable value that pairs a rule id with a revision; it works as a map or set key because
 * equals and hashCode both use exactly these two fields.
 */
package com.dalrovia.droidcontrol.schedule.rules;

/**
 * Key class to uniquely identify a rule revision.
 */
public final class RuleKey
{
    private final String ruleId;
    private final int revision;

    public RuleKey(String ruleId, int revision)
    {
        this.ruleId = ruleId;
        this.revision = revision;
    }

    public String getRuleId()
    {
        return ruleId;
    }

    public int getRevision()
    {
        return revision;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof RuleKey)
        {
            RuleKey ruleKey = (RuleKey) obj;
            return ruleId.equals(ruleKey.ruleId) && revision == ruleKey.revision;
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // Equal keys share the same id and revision, so they always produce the same hash.
        return ruleId.hashCode() * 9910 + revision;
    }

    @Override
    public String toString()
    {
        // Joins the id and the revision with '@', e.g. id "r1" with revision 3 gives "r1@3".
        StringBuilder builder = new StringBuilder();
        builder.append(ruleId);
        builder.append('@');
        builder.append(revision);
        return builder.toString();
    }
}

// Stand-in for Iron's CastSource: what a cast came from.
package io.redspace.ironsspellbooks.api.spells;

public enum CastSource { COMMAND, NONE }

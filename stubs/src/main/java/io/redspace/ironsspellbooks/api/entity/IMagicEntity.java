// Stand-in for Iron's IMagicEntity: a mob that casts spells.
package io.redspace.ironsspellbooks.api.entity;

public interface IMagicEntity {
    boolean isCasting();

    void cancelCast();
}

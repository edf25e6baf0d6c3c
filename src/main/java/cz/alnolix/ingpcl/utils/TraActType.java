/*
 * Lists the kinds of action tied to a transaction. Enums are already Serializable.
 */
package cz.alnolix.ingpcl.utils;

import java.io.Serializable;

public enum TraActType implements Serializable{
    ACTION_NONE,
    ACTION_DUPLICATA,
    ACTION_VER_SGN,
    ACTION_SELL_TD,
    ACTION_SELL_AM,
    ACTION_SHOW
}

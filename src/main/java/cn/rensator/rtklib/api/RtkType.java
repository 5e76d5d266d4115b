/*
 * Lists the kinds of RTK correction source as named constants.
 */
package cn.rensator.rtklib.api;

public enum RtkType {
    AUTO, QX, CMCC, NTRIP, HD, RADIO
}

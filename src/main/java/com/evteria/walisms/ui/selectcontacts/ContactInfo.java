/*
 * Plain holder for a contact's number, id and type.
 */
package com.evteria.walisms.ui.selectcontacts;

/**
 * 联系人信息
 */
public final class ContactInfo
{
    public String number;

    public long id = -1;

    public int type = 2;
}

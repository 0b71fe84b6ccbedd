/*
 * Turns contact entities into contact entities tagged with a contact type, through one shared
 * instance. Every conversion goes through convert2FriendContact. It serializes the input with
 * JsonUtils, parses it back with ContactUtils.fromJson, lower-cases the id, fills an empty name
 * from the id and computes the sort letter. The per-type methods then overwrite contactsType on
 * that result. A null input, or a parsed entity without an id, yields null.
 */
package com.huawei.it.w3m.im.contact.util;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.it.w3m.im.commom.util.Sort;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.entity.ContactType;
import com.huawei.w3.mobile.core.core.parser.json.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EntityConvertor {
    /**
     * Created on the first getInstance call and kept from then on.
     */
    private static EntityConvertor w3sVoConvertor = null;
    public Context context = null;

    private EntityConvertor(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so two first calls cannot create two instances; the context passed first is
     * kept and later contexts are ignored.
     */
    public static synchronized EntityConvertor getInstance(Context context) {
        if (w3sVoConvertor == null) {
            w3sVoConvertor = new EntityConvertor(context);
        }

        return w3sVoConvertor;
    }

    /**
     * Returns null, not an empty list, for a null or empty input; otherwise there is one element
     * per input, in order, with null where an input could not be converted.
     */
    public List<ContactEntity> convert2ContactVOList(List<ContactEntity> xmppUsers, String voType) {
        List<ContactEntity> contactVOList = null;
        if (xmppUsers != null && xmppUsers.size() > 0) {
            contactVOList = new ArrayList<ContactEntity>();

            for (ContactEntity xmppUser : xmppUsers) {
                ContactEntity contactVO = convert2ContactVO(xmppUser, voType);
                contactVOList.add(contactVO);
            }
        }

        return contactVOList;
    }

    /**
     * A null or unrecognised voType still converts the entity as a contact but clears contactsType
     * to null.
     */
    public ContactEntity convert2ContactVO(ContactEntity xmppUser, String voType) {
        ContactEntity contactVo = null;
        if (xmppUser != null) {
            if (ContactType.CONTACT.equals(voType)) {
                contactVo = convert2FriendContact(xmppUser);
            } else if (ContactType.DEPARTMENT.equals(voType)) {
                contactVo = convert2Department(xmppUser);
            } else if (ContactType.MANAGER_TEAM.equals(voType)) {
                contactVo = convert2ManagerTeam(xmppUser);
            } else if (ContactType.NEW_FRIEND.equals(voType)) {
                contactVo = convert2NewFriend(xmppUser);
            } else if (ContactType.OTHER.equals(voType)) {
                contactVo = convert2Unknow(xmppUser);
            } else {
                contactVo = convert2FriendContact(xmppUser);
                if (contactVo != null) {
                    contactVo.contactsType = null;
                }
            }
        }

        return contactVo;
    }

    private ContactEntity convert2Unknow(ContactEntity xmppUser) {
        ContactEntity contactVO = convert2FriendContact(xmppUser);

        if (contactVO != null) {
            contactVO.contactsType = ContactType.OTHER;
        }

        return contactVO;
    }

    private ContactEntity convert2NewFriend(ContactEntity xmppUser) {
        ContactEntity contactVO = convert2FriendContact(xmppUser);

        if (contactVO != null) {
            contactVO.contactsType = ContactType.NEW_FRIEND;
        }

        return contactVO;
    }

    private ContactEntity convert2ManagerTeam(ContactEntity xmppUser) {
        ContactEntity contactVO = convert2FriendContact(xmppUser);

        if (contactVO != null) {
            contactVO.contactsType = ContactType.MANAGER_TEAM;
        }

        return contactVO;
    }

    public ContactEntity convert2FriendContact(ContactEntity xmppUser) {
        ContactEntity contactVO = null;
        if (xmppUser != null) {
            // Round-trip through JSON, so the result carries only what the two helpers carry; a
            // null parse ends as null below.
            contactVO = ContactUtils.fromJson(JsonUtils.parseObject2Json(xmppUser));

            // Ids are lower-cased with the default locale, so "Alice" becomes "alice", and an
            // empty name falls back to that id.
            if (contactVO != null && contactVO.contactsId != null) {
                // 转成小写
                contactVO.contactsId = contactVO.contactsId.toLowerCase(Locale.getDefault());
                if (TextUtils.isEmpty(contactVO.name)) {
                    contactVO.name = contactVO.contactsId;
                }

                // 联系人
                contactVO.contactsType = ContactType.CONTACT;
                // 联系人首字母，以备排序使用
                String desnotename = contactVO.otherNoteName;
                String displayName = contactVO.name;
                // A non-empty note name wins, its first character upper-cased ("bob" gives "B");
                // otherwise Sort derives the letter from the display name.
                contactVO.sortLetterName = TextUtils.isEmpty(desnotename)
                        ? Sort.getInstance().getSortLetter(displayName)
                        : desnotename.substring(0, 1).toUpperCase(Locale.getDefault());
            } else {
                // A parsed entity without an id gives the same null as a null input.
                contactVO = null;
            }
        }

        return contactVO;
    }

    private ContactEntity convert2Department(ContactEntity xmppUser) {
        ContactEntity contactVO = convert2FriendContact(xmppUser);

        if (contactVO != null) {
            contactVO.contactsType = ContactType.DEPARTMENT;
        }

        return contactVO;
    }

}

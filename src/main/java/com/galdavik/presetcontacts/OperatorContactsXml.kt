package com.galdavik.presetcontacts

/**
 * Tag names for the operator contacts XML named by FILE_NAME. Each must match the file's tags
 * exactly.
 */
const val TAG_OPERATORS = "operators"
const val TAG_IMSI = "imsi"
const val TAG_VERSION = "version"
const val TAG_MCCMNC = "mccmnc"
const val TAG_ITEM = "item"
const val TAG_OPERATOR_NAME = "operator_name"
const val TAG_CONTACT_NAME = "contact_name"
const val TAG_CONTACT_PHONE = "contact_phone"
const val TAG_CONTACT_EMAIL = "contact_email"
const val TAG_OPERATOR_CONTACT = "operator_contact"
const val TAG_OPERATORCONTACTS_VERSION = "operatorContacts_version"
const val TAG_REGIONMARK = "regionmark"
const val FILE_NAME = "operator_number.xml"

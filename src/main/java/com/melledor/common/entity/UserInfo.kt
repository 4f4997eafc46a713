package com.melledor.common.entity

/**
 * Profile of a student (GET hp-common/user-stu/{id}). No caller reads its fields yet.
 */
class UserInfo

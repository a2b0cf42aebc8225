/*
 * Extension-function wrappers over static helpers. Each one forwards its receiver unchanged, and
 * receivers typed with ? may be null.
 */
package de.dortevo.university.mobile.languageapplication.data.tools

import de.dortevo.university.mobile.languageapplication.data.entity.PingResponse
import de.dortevo.university.mobile.languageapplication.data.entity.User
import java.io.File

fun User?.isAnonymous(): Boolean = Users.isAnonymous(this)

fun User.isTeacher(): Boolean = Users.isTeacher(this)

fun PingResponse?.isLost(): Boolean = PingResponses.isLost(this)

fun PingResponse?.isNotLost(): Boolean = PingResponses.isNotLost(this)

fun Double.formatPrice(): String = AvatarOfflineBundles.formatPrice(this)

/**
 * A null directory from the helper throws NullPointerException here.
 */
fun getFilesDir(context: android.content.Context): File = Context.getFilesDir(context)!!

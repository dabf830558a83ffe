/*
 * Builds SharedPreferences from the androidx security crypto library under a master key that uses
 * AES256-GCM. Preference keys are encrypted with AES256-SIV and values with AES256-GCM.
 */
package com.lanmetro.base.wrapper.utility

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import kotlin.jvm.JvmStatic

object QBW_EncryptSharePreference {
  @JvmStatic
  fun getEncryptedSharedPreferences(mContext:Context?, preferencesName:String?):SharedPreferences{
    // Both parameters are nullable but required, and the !! operators throw NullPointerException
    // if either is null.
    val masterKey = MasterKey.Builder(mContext!!)
      .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
      .build()

    val sharedPreferences = EncryptedSharedPreferences.create(
      mContext,
      preferencesName!!,
      masterKey,
      EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
      EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
    return sharedPreferences
  }
}

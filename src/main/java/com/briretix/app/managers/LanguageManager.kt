/*
 * Stores the chosen language code through ConfigManager and applies it to the default Locale and
 * to this context's resource configuration. setLanguage saves the code and then applies it, while
 * applyLocale alone only changes the running process. refreshActivity relaunches an activity so
 * its views reload resources. The spinner's listener calls setLanguage and then the caller's
 * callback, which is where a caller can recreate its activity.
 */
package com.briretix.app.managers

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import com.briretix.app.utils.ConfigManager
import java.util.Locale

class LanguageManager(private val context: Context) {
    
    private val configManager = ConfigManager(context)
    
    // Get current language
    fun getCurrentLanguage(): String {
        return configManager.getLanguage()
    }
    
    // Set language and apply to app
    fun setLanguage(languageCode: String) {
        configManager.setLanguage(languageCode)
        applyLocale(languageCode)
    }
    
    // Apply locale to current context
    fun applyLocale(languageCode: String) {
        val locale = Locale(languageCode)
        // This sets the process-wide default, so later Locale-sensitive formatting anywhere in the
        // app changes too, not just this context's resources.
        Locale.setDefault(locale)
        
        // Update configuration to apply language change
        val config = Configuration(context.resources.configuration)
        // Copying the existing configuration keeps its other fields and swaps only the locale
        // before writing it back.
        config.setLocale(locale)
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
    }
    
    // Recreate activity to apply language change
    fun refreshActivity(activity: Activity) {
        // The intent is read before finish so the new instance starts with the same action and
        // extras as the one being closed.
        val intent = activity.intent
        activity.finish()
        activity.startActivity(intent)
    }
    
    // Setup language spinner
    fun setupLanguageSpinner(spinner: Spinner, onLanguageChanged: (String) -> Unit) {
        // The order of this list fixes the spinner positions: 0 is "in" and 1 is "en". Both the
        // adapter and the listener index into it by position.
        val languages = listOf(
            LanguageOption("\uD83C\uDDEE\uD83C\uDDE9", "in"),
            LanguageOption("\uD83C\uDDEC\uD83C\uDDE7", "en")
        )
        
        // Custom adapter with white text for visibility
        val adapter = object : ArrayAdapter<LanguageOption>(context, android.R.layout.simple_spinner_item, languages) {
            override fun getView(position: Int, convertView: android.view.View?, parent: android.view.ViewGroup): android.view.View {
                val view = super.getView(position, convertView, parent) as TextView
                view.text = languages[position].displayName
                view.setTextColor(Color.WHITE)
                view.textSize = 16f
                view.gravity = android.view.Gravity.CENTER
                return view
            }
            
            override fun getDropDownView(position: Int, convertView: android.view.View?, parent: android.view.ViewGroup): android.view.View {
                val view = super.getDropDownView(position, convertView, parent) as TextView
                // Every code other than "in" gets the English label, so a third entry added to the
                // list would show that label here.
                view.text = when (languages[position].code) {
                    "in" -> "\uD83C\uDDEE\uD83C\uDDE9 Indonesian"
                    else -> "\uD83C\uDDEC\uD83C\uDDE7 English"
                }
                view.setTextColor(Color.BLACK)
                view.textSize = 14f
                return view
            }
        }
        
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        
        // Set current selection
        val currentLanguage = getCurrentLanguage()
        // If the stored code matches neither entry, indexOfFirst gives -1 and the spinner keeps
        // its default position 0, the "in" entry, without saving anything.
        val currentIndex = languages.indexOfFirst { it.code == currentLanguage }
        if (currentIndex >= 0) {
            spinner.setSelection(currentIndex)
        }
        
        spinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>, view: android.view.View?, position: Int, id: Long) {
                val selectedLanguageCode = languages[position].code
                // Comparing with the stored code makes picking the already saved language a no-op,
                // including the selection set above, so onLanguageChanged fires only on a real
                // change.
                if (selectedLanguageCode != getCurrentLanguage()) {
                    setLanguage(selectedLanguageCode)
                    onLanguageChanged(selectedLanguageCode)
                }
            }
            
            override fun onNothingSelected(parent: android.widget.AdapterView<*>) {}
        }
    }
    
    data class LanguageOption(val displayName: String, val code: String)
}

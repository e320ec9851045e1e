package com.tortavik.lens.camera.views

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.tortavik.lens.databinding.InfoBinding
import com.tortavik.lens.helpers.TortavikLensHelper

internal class InfoActivity : AppCompatActivity() {
    private lateinit var binding: InfoBinding

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = InfoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // When the settings hold a fragment, it fills the container. Otherwise the screen stays
        // empty.
        // After a recreation the fragment manager has restored it already.
        TortavikLensHelper.settings.showInfoButton?.takeIf { savedInstanceState == null }?.let { fragment ->
            this.supportFragmentManager.beginTransaction()
                .add(binding.container.id, fragment)
                .commit()
        }
    }
}

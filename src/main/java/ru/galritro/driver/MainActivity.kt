package ru.galritro.driver

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import ru.galritro.driver.data.DriverRepository
import ru.galritro.driver.ui.theme.GalritroTheme

class MainActivity : ComponentActivity() {
    /**
     * Read lazily because the application sets repository in its own onCreate, which runs before
     * any activity.
     */
    private val repository: DriverRepository by lazy { (application as GalritroApplication).repository }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            GalritroTheme {
                DriverApp(repository)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        repository.updateAppState("active")
    }

    override fun onPause() {
        // Mirrors onResume; the process-level observer reports the same states too.
        repository.updateAppState("background")
        super.onPause()
    }
}

package com.selderel.termio.ui.settings

import com.selderel.termio.model.DaemonPortsResponse
import com.selderel.termio.model.LocalServerPort
import com.selderel.termio.model.PortOrigin

/**
 * Sample [DaemonPortsResponse] with three local servers.
 */
object LocalServersFixtures {
    val sample: DaemonPortsResponse = DaemonPortsResponse(
        hostIp = "192.168.1.42",
        servers = listOf(
            LocalServerPort(
                port = 3000,
                pid = 12345,
                framework = "Next.js",
                bindHost = "0.0.0.0",
                healthOk = true,
                origin = PortOrigin.pinned,
            ),
            LocalServerPort(
                port = 5173,
                pid = 2222,
                framework = "vite",
                bindHost = "0.0.0.0",
                healthOk = true,
                origin = PortOrigin.discovered,
            ),
            LocalServerPort(
                port = 8080,
                pid = 3333,
                framework = "python3",
                bindHost = "127.0.0.1",
                healthOk = false,
                origin = PortOrigin.discovered,
            ),
        ),
    )
}

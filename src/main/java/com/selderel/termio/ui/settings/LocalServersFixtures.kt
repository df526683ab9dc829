/*
 * Holds one fixed DaemonPortsResponse with a LAN address and three LocalServerPort entries: a
 * pinned reachable server, a discovered reachable one, and a discovered one bound to loopback and
 * marked unreachable.
 */
package com.selderel.termio.ui.settings

import com.selderel.termio.model.DaemonPortsResponse
import com.selderel.termio.model.LocalServerPort
import com.selderel.termio.model.PortOrigin

/**
 * Sample [DaemonPortsResponse] with three local servers.
 */
object LocalServersFixtures {
    val sample: DaemonPortsResponse = DaemonPortsResponse(
        lanIp = "192.168.1.42",
        ports = listOf(
            LocalServerPort(
                port = 3000,
                pid = 12345,
                process = "Next.js",
                bindAddr = "0.0.0.0",
                reachable = true,
                origin = PortOrigin.pinned,
            ),
            LocalServerPort(
                port = 5173,
                pid = 2222,
                process = "vite",
                bindAddr = "0.0.0.0",
                reachable = true,
                origin = PortOrigin.discovered,
            ),
            LocalServerPort(
                port = 8080,
                pid = 3333,
                process = "python3",
                bindAddr = "127.0.0.1",
                reachable = false,
                origin = PortOrigin.discovered,
            ),
        ),
    )
}

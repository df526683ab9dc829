package com.selderel.termio.ui.deviceapproval

import com.selderel.termio.model.DeviceApproval
import com.selderel.termio.model.DeviceApprovalStatus

/** True when the device still needs approval and the connecting gate should be shown. */
fun needsDeviceApprovalGate(approval: DeviceApproval?): Boolean =
    approval != null && approval.status != DeviceApprovalStatus.APPROVED

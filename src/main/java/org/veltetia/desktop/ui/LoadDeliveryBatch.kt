/*
 * Loads the delivery batch with the given id, passing the id to the controller unchanged.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.SessionController

suspend fun loadDeliveryBatch(controller: SessionController, id: String) = controller.loadDeliveryBatch(id)

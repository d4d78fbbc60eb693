package org.veltetia.desktop.storage

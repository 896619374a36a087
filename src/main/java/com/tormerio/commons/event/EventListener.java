package com.tormerio.commons.event;

import com.tormerio.commons.storage.Bundle;

public interface EventListener {
    void onEvent(String name, Bundle bundle);
}

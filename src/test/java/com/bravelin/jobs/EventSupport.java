package com.bravelin.jobs;

import com.bravelin.api.CommunityRepository;
import com.bravelin.api.DiscoverActivityRepository;
import com.bravelin.api.EventsRepository;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.LoginV2Contract;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.session.Session;

import stubserver.Servers;
import stubserver.Store;

/** Shared setup of the Discover, Search and Event tests: a signed-in user of the data file. */
final class EventSupport {
    /** Signs the data file's user in through the app's login call and starts its session as the login screen does. */
    static Store.User signIn(String email) throws Exception {
        Store.User user = Servers.store().userByLogin(email);
        user.data.addProperty("onboarding_completed", true);
        LoginV2Contract contract = new LoginV2Contract();
        contract.email = email;
        contract.password = user.password;
        LoginResponse login = AppicServiceGenerator.createService(AppicClient.class, null).login(contract).execute().body();
        Session.instance().set(login);
        EventsRepository.instance().onSessionChanged(login);
        CommunityRepository.instance().onSessionChanged(login);
        DiscoverActivityRepository.instance().onSessionChanged(login, false);
        return user;
    }

    private EventSupport() {
    }
}

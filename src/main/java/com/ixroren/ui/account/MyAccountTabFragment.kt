/*
 * Drives the account tab: it inflates the layout, looks up each view it uses, then binds the view
 * model's streams to those views and wires the buttons to navigation. A refresh handler fed by
 * balanceIsUpdating swaps the three cards for a loading indicator. It does so only while no
 * balance is known yet or the indicator is already showing, and animates the cards back in when
 * loading ends. onResume asks the view model to refresh, so the data reloads each time the tab is
 * resumed.
 */
package com.ixroren.ui.account

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import com.ixroren.KekuApplication
import com.ixroren.ui.Dialogs
import com.ixroren.ui.UiContext
import com.ixroren.ui.main.MainTab
import com.ixroren.ui.main.MainTabFragment
import com.ixroren.ui.purchase.webPurchase
import com.ixroren.ui.settings.callerid.CallerIdSelectorActivity
import com.ixroren.ui.utils.RefreshHandler
import com.ixroren.ui.utils.castRequiredViewOrThrow
import com.ixroren.ui.utils.visible
import com.ixroren.utils.None
import com.ixroren.utils.Some
import org.Keku.R

class MyAccountTabFragment : MainTabFragment(MainTab.MyAccount) {
  /**
   * Created once per fragment; the plans binding replaces its list whenever the view model emits.
   */
  private val plansAdapter = PlansAdapter()
  private val viewModel = UiContext.viewModelFactory.myAccountViewModel

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

    val ui = inflater.inflate(R.layout.my_account, container, false)

    val currentCallerIdView = castRequiredViewOrThrow(R.id.current_calledid_view, ui.findViewById(R.id.current_calledid_view), TextView::class)

    val plansList = castRequiredViewOrThrow(R.id.plans_list, ui.findViewById(R.id.plans_list), RecyclerView::class)

    val userNameView = castRequiredViewOrThrow(R.id.user_name, ui.findViewById(R.id.user_name), TextView::class)
    val creditTextView = castRequiredViewOrThrow(R.id.current_credits_balance, ui.findViewById(R.id.current_credits_balance), TextView::class)
    val bonusesTextView = castRequiredViewOrThrow(R.id.current_bonuses_balance, ui.findViewById(R.id.current_bonuses_balance), TextView::class)
    val changeCallerIdButton = castRequiredViewOrThrow(R.id.change_callerid_button, ui.findViewById(R.id.change_callerid_button), View::class)
    val addCreditButton = castRequiredViewOrThrow(R.id.add_credit_button, ui.findViewById(R.id.add_credit_button), View::class)
    val inviteFriendsButton = castRequiredViewOrThrow(R.id.invite_friends_button, ui.findViewById(R.id.invite_friends_button), View::class)
    val addPlansButton = castRequiredViewOrThrow(R.id.add_plans_button, ui.findViewById(R.id.add_plans_button), View::class)

    val balanceCard = castRequiredViewOrThrow(R.id.balance_card, ui.findViewById(R.id.balance_card), View::class)
    val bonusesCard = castRequiredViewOrThrow(R.id.bonuses_card, ui.findViewById(R.id.bonuses_card), View::class)
    val plansCard = castRequiredViewOrThrow(R.id.plans_card, ui.findViewById(R.id.plans_card), View::class)

    val balanceLoadingIndicator = castRequiredViewOrThrow(R.id.balance_loading_indicator, ui.findViewById(R.id.balance_loading_indicator), View::class)

    // Lazy, so each animation is loaded only the first time the cards reappear after a loading
    // phase.
    val swipeAppearLeft by lazy {
      AnimationUtils.loadAnimation(activity, R.anim.swipe_appear_left)
    }

    val swipeAppearRight by lazy {
      AnimationUtils.loadAnimation(activity, R.anim.swipe_appear_right)
    }

    val swipeAppearUp by lazy {
      AnimationUtils.loadAnimation(activity, R.anim.swipe_appear_up)
    }

    // The argument is the refreshing flag. Trace: with no balance, true hides the cards and shows
    // the indicator; then false still passes the check because the indicator is visible, so the
    // cards show and animate in. Once a balance exists and the indicator is hidden, later
    // refreshes leave the layout untouched.
    val handler = RefreshHandler { it: Boolean ->

      val showLoading = KekuApplication.keku.balanceManager.currentBalance.value == None
        || balanceLoadingIndicator.visible

      if (showLoading) {
        balanceCard.visible = !it
        bonusesCard.visible = !it
        plansCard.visible = !it
        balanceLoadingIndicator.visible = it
        if (!it) {
          balanceCard.startAnimation(swipeAppearRight)
          bonusesCard.startAnimation(swipeAppearLeft)
          plansCard.startAnimation(swipeAppearUp)
        }
      }
    }

    plansList.setLayoutManager(LinearLayoutManager(activity))
    plansList.setAdapter(plansAdapter)

    // Binding the refresh flag before the data streams lets the first emission set up the loading
    // state.
    viewModel.balanceIsUpdating.uiBind(handler::setRefreshing)
    viewModel.plans.uiBind { plansAdapter.plans = it }

    viewModel.balance.uiBind {
      // With no balance, nullable gives null, so both texts are cleared rather than left stale.
      creditTextView.text = it.nullable?.credit?.toString(true)
      bonusesTextView.text = it.nullable?.bonuses?.toString(true)
    }

    viewModel.userName.uiBind { userNameView.text = it }

    // With no caller ID set, the field shows a prompt to add a phone number instead.
    viewModel.callerId.uiBind { currentCallerIdView.text = if (it is Some) it.value else context!!.getString(R.string.add_new_phone_number) }

    addCreditButton.setOnClickListener { navigation.webPurchase().startAddCredit() }

    inviteFriendsButton.setOnClickListener { Dialogs.shareInviteGlobally(activity!!) }

    changeCallerIdButton.setOnClickListener { CallerIdSelectorActivity.startSelectCallerIdActivity(navigation) }

    addPlansButton.setOnClickListener { navigation.webPurchase().startAddPlans() }

    return ui
  }

  override fun onResume() {
    super.onResume()
    // Runs on every resume, so returning to this tab reloads balance, plans and profile data.
    viewModel.refresh()
  }
}

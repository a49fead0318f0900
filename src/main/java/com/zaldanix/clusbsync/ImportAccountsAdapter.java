/*
 * Lists Android accounts as checkboxes, each with a type icon, so the user can choose which
 * accounts to import. The selection list is shared with the caller: the adapter reads it to set
 * each checkbox, adds or removes accounts as the user toggles them, then tells the listener. Rows
 * are recycled, so each bind rebuilds the text, icon and checkbox state from the account at that
 * position.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ImportAccountsAdapter extends RecyclerView.Adapter<ImportAccountsAdapter.AccountViewHolder>
{
    private final List<AndroidAccount> accounts;
    private final List<OS20Helper.AccountTypeInfo> accountTypeInfoList;
    /**
     * Owned by the caller and changed in place; contains and remove use AndroidAccount equality.
     */
    private final List<AndroidAccount> selectedAccounts;
    private final OnAccountSelectionChanged listener;
    private final Context context;

    public interface OnAccountSelectionChanged
    {
        void onSelectionChanged(AndroidAccount account, boolean selected);
    }

    public ImportAccountsAdapter(Context context, List<AndroidAccount> accounts, List<OS20Helper.AccountTypeInfo> accountTypeInfoList, List<AndroidAccount> selectedAccounts, OnAccountSelectionChanged listener)
    {
        this.context = context;
        this.accounts = accounts;
        this.accountTypeInfoList = accountTypeInfoList;
        this.selectedAccounts = selectedAccounts;
        this.listener = listener;
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.wizard_import_account_entry, parent, false);
        return new AccountViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AccountViewHolder holder, int position)
    {
        AndroidAccount account = accounts.get(position);

        // The name_record_count format string is filled with the display name and the record count
        // as text.
        holder.checkBox.setText(Utility.getString(context.getString(R.string.name_record_count), account.m_sDisplayName, Long.toString(account.m_lRecordCount)));

        // Set icon based on account type
        for(OS20Helper.AccountTypeInfo accountTypeInfo : accountTypeInfoList)
        {
            // The first type info whose Type matches wins; when none matches, setImageDrawable is
            // not called for this row.
            if(accountTypeInfo.Type.equals(account.m_sAccountType))
            {
                holder.imageIcon.setImageDrawable(accountTypeInfo.Icon);
                break;
            }
        }

        // Ensure the checkbox state reflects whether the account is in the selectedAccounts list
        holder.checkBox.setOnCheckedChangeListener(null); // Detach listener so setChecked() doesn't fire it for a recycled view
        holder.checkBox.setChecked(selectedAccounts.contains(account));

        // Set the checkbox listener
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            // The lambda captures this row's account, which is why the listener is replaced on
            // each bind. The list is updated before the listener is called, so the callback sees
            // the new selection.
            if(isChecked)
                selectedAccounts.add(account);
            else
                selectedAccounts.remove(account);

            listener.onSelectionChanged(account, isChecked);
        });
    }

    @Override
    public int getItemCount()
    {
        return accounts.size();
    }

    static class AccountViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        ImageView imageIcon; // ImageView for the account type icon

        AccountViewHolder(View itemView)
        {
            super(itemView);
            this.checkBox = itemView.findViewById(R.id.checkBoxAccount);
            this.imageIcon = itemView.findViewById(R.id.imageViewIcon);
        }
    }
}
